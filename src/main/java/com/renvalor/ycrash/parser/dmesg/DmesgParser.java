/*
 * Each implementation turns raw dmesg text lines into DmesgData entries.
 */
package com.renvalor.ycrash.parser.dmesg;

import com.renvalor.ycrash.entity.dmesg.DmesgData;

import java.util.List;

public interface DmesgParser {

	List<DmesgData> parse(List<String> contents);

}
