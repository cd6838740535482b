/*
 * Turns vmstat text lines into a VMStatData table. parse asks the subclass's computeLineType how
 * to treat each line, keeps the first header line, and adds each row whose column count matches
 * that header; both kinds of line are split by the subclass's parseRowElements. Subclasses supply
 * only those two hooks. When the data ends with neither header elements nor rows, parse returns
 * null instead of the empty object.
 */
package com.renvalor.ycrash.parser.vmstat;

import com.renvalor.ycrash.entity.vmstat.VMStatData;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class will understand vmstat
 *
 *
 */
public abstract class VMStatBaseParser implements VMStatParser {
    private static final Logger s_logger = LogManager.getLogger(VMStatBaseParser.class);

    public enum LineType {HEADER, ROW, OTHER}
    @Override
    public VMStatData parse(List<String> content) {

        VMStatData data = new VMStatData();
        // Stores the runtime subclass, so the result records which concrete parser built it.
        data.setVmStatParserType(getClass());

        for (String line : content) {
            LineType lineType = computeLineType(line);

            switch (lineType) {
                case HEADER:
                    buildHeader(data, line);
                    break;
                case ROW:
                    buildRow(data, line);
                    break;
                case OTHER:
                    break;
            }
        }

        if (data.getHeaderElements() == null && data.getRows() == null) {
            return null;
        }

        return data;

    }

    protected void buildRow(VMStatData data, String line) {

        List<String> row = parseRowElements(line);

        // rows whose column count differs from the header are dropped
        if (data.headerElementsSize() == row.size()) {
            data.addRow(row);
        }
    }

    protected void buildHeader(VMStatData data, String line) {

        // Only the first header line is kept and any later header line is ignored, so every row is
        // checked against that first header.
        if (data.getHeaderElements() != null) {
            return;
        }

        List<String> row = parseRowElements(line);
        data.setHeaderElements(row);
    }


    protected abstract List<String> parseRowElements(String line);

    protected abstract LineType computeLineType(String line);

}
