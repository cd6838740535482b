/*
 * Handles Windows output that starts with "Event[0]" without reading its lines. Any non-empty
 * input yields exactly one WINDOWS entry flagged through setRawData, with no timestamp or
 * description.
 */
package com.renvalor.ycrash.parser.dmesg;

import com.renvalor.common.entity.OSType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.dmesg.DmesgData;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DmesgWindowsCPParser implements DmesgParser {

	private static final Logger s_logger = LogManager.getLogger(DmesgWindowsCPParser.class);


	@Override
	public List<DmesgData> parse(List<String> contents) {
		List<DmesgData> dmesgDatas = new ArrayList<>();
		try {
			if (contents == null || contents.isEmpty()) {
				return dmesgDatas;
			}

			DmesgData dmesgData = new DmesgData(OSType.WINDOWS);
			// The entry carries no text from contents; only the raw flag and the OS type are set.
			dmesgData.setRawData(Boolean.TRUE);
			dmesgDatas.add(dmesgData);
		} catch (Exception e) {
			s_logger.error("Failed to parse windows CP dmesg: " + ExceptionUtil.getDetails(e));
		}
		return dmesgDatas;
	}

}
