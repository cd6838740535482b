/*
 * Contract for turning the lines of a vmstat capture into VMStatData.
 */
package com.renvalor.ycrash.parser.vmstat;

import com.renvalor.ycrash.entity.vmstat.VMStatData;

import java.util.List;

public interface VMStatParser {
    public VMStatData parse(List<String> content);
}
