/*
 * Picks which text of a ProblemCountDescription to return, with one constant for each kind of
 * text. A null description yields null, and any exception from a getter or from parsing is logged
 * and also yields null.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.api.FastThreadAPIServlet;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;

public enum ProblemCountDescriptionType 
{
	HEADER,
	YC_HEADER,
	INLINE_DESCRIPTION,
	DETAILED_DESCRIPTION,
	API_DESCRIPTION;
	
	private static final Logger  s_logger = LogManager.getLogger(FastThreadAPIServlet.class);
	
	public String  getDescription(ProblemCountDescription pcDesc)
	{
		try
		{
			if(pcDesc==null) return null;
			switch(this)
			{
			case  HEADER:
				return pcDesc.getHeaderDescription();
			case  YC_HEADER:
				return pcDesc.getYCHeaderDescription();
			case  INLINE_DESCRIPTION:
				return (pcDesc.getDescription());
			case  DETAILED_DESCRIPTION:
				return (pcDesc.getDetailedDescription());
			case  API_DESCRIPTION:
				// Jsoup parses the API text as HTML and returns only its visible text, so
				// "<b>3</b> threads" becomes "3 threads".
				return Jsoup.parse(pcDesc.getApiDescription()).text();
			default:
				// Reached only if a constant is added without a matching case.
				return null;
			}
		}
		catch(Exception e)
		{
			s_logger.error("Failed to getDescription: "+ExceptionUtil.getDetails(e));
		}
		return null;
	}

}
