/*
 * Picks the pattern DAO: enterprise, enterprise-hosted, dashboard and receiver instances get
 * MyPatternLSDAO, every other deployment MyPatternDBDAO.
 */
package com.renvalor.ycrash.dao.mypattern;

import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;

public class MyPatternDAOFactory 
{
	public static MyPatternDAO getMyPatternDAO()
	{
		if (AppOffering.isEnterpriseHosted() || AppOffering.isEnterprise()||
				CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance())
		{
			return new MyPatternLSDAO();
		}
		return new MyPatternDBDAO();
	}
}
