/*
 * Turns parsed vmstat-style samples into a VMStatAnalysisResult of per-metric integer series plus
 * timestamps. analyze picks the Windows or Linux path by the parser class stored in the data. Each
 * path finds a column's position in the header list, then reads that position from every row.
 * Linux columns match by exact name and parse as integers. Windows columns match by substring,
 * parse as floats, convert from the unit token in the header (bytes when none) to kilobytes, and
 * are rounded. Failures are logged and become null lists or skipped samples rather than
 * exceptions, so a result can be partly filled.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.vmstat.VMStatData;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;
import com.renvalor.ycrash.parser.vmstat.VMStatWindowsParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static members and no mutable state besides the shared logger, so every method is
 * called without an instance.
 */
public class VMStatAnalyzer {
	private static final Logger s_logger = LogManager.getLogger(VMStatAnalyzer.class);
	
	/**
	 * Unit tokens that findBytesFormat looks for inside a Windows header; the first one found,
	 * checked from kilobytes upward, fixes the source unit of that column.
	 */
	public static final String KBYTES = "KBytes";
	public static final String MBYTES = "MBytes";
	public static final String GBYTES = "GBytes";
	public static final String TBYTES = "TBytes";

	
	/**
	 * Patterns for the first field of each row: Linux rows carry only a time of day, while Windows
	 * rows carry a full date with milliseconds.
	 */
	public static final String LINUX_FORMAT = "HH:mm:ss";
	public static final String WINDOWS_FORMAT = "MM/dd/yyyy HH:mm:ss.SSS";
	
	/**
	 * Class equality, not instanceof, decides the path: a subclass of VMStatWindowsParser, or any
	 * other parser type, is analyzed as Linux output.
	 */
	public static VMStatAnalysisResult analyze(VMStatData vmStatData) {

	    if(vmStatData.getVmStatParserType().equals(VMStatWindowsParser.class))
	    {
	    	return analyzeWindowsData(vmStatData);
	    }
	    else
	    {
	    	return analyzeLinuxData(vmStatData);
	    }
	 
	}

	protected static VMStatAnalysisResult analyzeLinuxData(VMStatData vmStatData)
	{
        VMStatAnalysisResult result = new VMStatAnalysisResult();

        try {

            // Timestamps are read only when the first header starts with a digit; otherwise the
            // timestamps field is left unset.
            if(isTimestampPresent(vmStatData)) {
                result.setTimestamps(extractTimestampElements(vmStatData));
            }
            // Each builder catches its own failures and returns null, so a missing column leaves
            // just that field null while the later setters still run.
            result.setR(buildLinuxList(vmStatData, "r"));
            result.setB(buildLinuxList(vmStatData, "b"));
            result.setUsed(buildLinuxList(vmStatData, "buff"));
            result.setFree(buildLinuxList(vmStatData, "free"));
            result.setSi(buildLinuxList(vmStatData, "si"));
            result.setSo(buildLinuxList(vmStatData, "so"));
            result.setBi(buildLinuxList(vmStatData, "bi"));
            result.setBo(buildLinuxList(vmStatData, "bo"));
            result.setIn(buildLinuxList(vmStatData, "in"));
            result.setCs(buildLinuxList(vmStatData, "cs"));
            result.setCpu(buildCPU(vmStatData));
        }
        catch(Exception e)
        {
            	// Reached only by errors outside the builders; fields set before the failure stay
            	// in the returned result.
            	s_logger.error("Failed to analyzeLinuxData: " + ExceptionUtil.getDetails(e));
        }
        return result;
    }
	 public static List<Integer> buildLinuxList(VMStatData vmStatData, String elementName) {
	        try {
	            int elementIndex = extractLinuxElementIndex(vmStatData, elementName);
	            // Returning null rather than an empty list keeps an absent column distinguishable
	            // from a data set with no rows.
	            if (elementIndex == -1)
	                return null;
	            
	            List<Integer> vmStatElements = extractLinuxElements(vmStatData, elementIndex);

	            return vmStatElements;
	        }
	        catch (Exception e)
	        {
	        	s_logger.error("Failed to build List: " + elementName + ", because: "+ ExceptionUtil.getDetails(e));
	        	return null;
	        	
	        }
	 }

	 /**
	  * Exact, case-sensitive match where the first duplicate wins; positions count from zero and
	  * must line up with the cell order of every row.
	  */
	 private static int extractLinuxElementIndex(VMStatData vmStatData, String elementName) {

	        List<String> headerElements = vmStatData.getHeaderElements();

	        int counter = 0;
	        for (String headerElement : headerElements) {
	            if (headerElement.equals(elementName) == true) {
	            	return counter;
	            }
	            counter++;
	        }

	        return -1;
	    }
	 private static List<Integer> extractLinuxElements(VMStatData vmStatData, int elementIndex) {
	        List<Integer> resultSet = new ArrayList<Integer>();
	        try {
	            List<List<String>> rows = vmStatData.getRows();

	            for (List<String> row : rows) {
	                // An index beyond a short row throws here, outside the inner try, so a single
	                // short row turns the whole list into null.
	                String element = row.get(elementIndex);
	                
	                try {
	                	// Unparseable cells are logged and skipped, so the list can be shorter
	                	// than the number of rows.
	                	Integer elementInt = Integer.valueOf(element.trim());
	                    resultSet.add(elementInt);
	                } catch (Exception e) {
	                	s_logger.error("Failed to parse Integer: " + element);
	                }

	            }
	            return resultSet;
	        }
	        catch (Exception e)
	        {
	        	s_logger.error("Failed to extractElements: " + ExceptionUtil.getDetails(e));
	        	return null;
	        }
	    }

	    /**
	     * Total CPU per sample is the sum of us, sy, wa and st at the same position; a row with
	     * 10, 5, 2 and 0 yields 17.
	     */
	    public static List<Integer> buildCPU(VMStatData vmStatData) {
	    	try
	    	{	
	    		List<Integer> cpuElements = new ArrayList<Integer>();
	    		
	    		int usElementIndex = extractLinuxElementIndex(vmStatData, "us");
	    		// A missing column gives index -1, row.get(-1) throws inside extractLinuxElements,
	    		// and that returns null; the size or get call below then throws, so the whole
	    		// method returns null.
	    		List<Integer> usElements = extractLinuxElements(vmStatData, usElementIndex);
	    		
	    		int syElementIndex = extractLinuxElementIndex(vmStatData, "sy");
	    		List<Integer> syElements = extractLinuxElements(vmStatData, syElementIndex);
	    		
	    		int waElementIndex = extractLinuxElementIndex(vmStatData, "wa");
	    		List<Integer> waElements = extractLinuxElements(vmStatData, waElementIndex);
	    		
	    		int stElementIndex = extractLinuxElementIndex(vmStatData, "st");
	    		List<Integer> stElements = extractLinuxElements(vmStatData, stElementIndex);
	    		
	    		// The us list sets the count; if another list is shorter, get throws and the
	    		// method returns null rather than a truncated list.
	    		for(int counter=0;counter<usElements.size();counter++)
	    		{
	    			int cpu=0;
	    			
	    			cpu = cpu + usElements.get(counter);
	    			cpu = cpu + syElements.get(counter);
	    			cpu = cpu + waElements.get(counter);
	    			cpu = cpu + stElements.get(counter);
	    			cpuElements.add(cpu);
	    		}
	    		return cpuElements;
	    	}
	    	catch (Exception e)
	    	{
	    		s_logger.error("Failed to build CPU List because: " + ExceptionUtil.getDetails(e));
	    		return null;
	    	}
	    }
	    
	    /**
	     * Windows total is user plus privileged plus DPC percentages per row, each rounded before
	     * summing: 12.4, 3.6 and 0.5 become 12, 4 and 1, total 17.
	     */
	    public static List<Integer> buildWindowsCPU(VMStatData vmStatData) {
	    	try
	    	{	
	    		List<Integer> cpuElements = new ArrayList<Integer>();
	    		
	    		// Counter paths are matched by substring, so a header may carry extra text around
	    		// the path and still be found.
	    		int usElementIndex = extractWindowsElementIndex(vmStatData, "\\Processor(_Total)\\% User Time");
	    		List<Integer> usElements = extractWindowsCPUElements(vmStatData, usElementIndex);
	    		
	    		int syElementIndex = extractWindowsElementIndex(vmStatData, "\\Processor(_Total)\\% Privileged Time");
	    		List<Integer> syElements = extractWindowsCPUElements(vmStatData, syElementIndex);
	    		
	    		int waElementIndex = extractWindowsElementIndex(vmStatData, "\\Processor(_Total)\\% Idle Time");
	    		List<Integer> waElements = extractWindowsCPUElements(vmStatData, waElementIndex);
	    		
	    		int stElementIndex = extractWindowsElementIndex(vmStatData, "\\Processor(_Total)\\% DPC Time");
	    		List<Integer> stElements = extractWindowsCPUElements(vmStatData, stElementIndex);
	    		
	    		for(int counter=0;counter<usElements.size();counter++)
	    		{
	    			int cpu=0;
	    			
	    			cpu = cpu + usElements.get(counter);
	    			cpu = cpu + syElements.get(counter);
	    			cpu = cpu + stElements.get(counter);
	    			cpuElements.add(cpu);
	    		}
	    		return cpuElements;
	    	}
	    	catch (Exception e)
	    	{
	    		s_logger.error("Failed to build CPU List because: " + ExceptionUtil.getDetails(e));
	    		return null;
	    	}
	    }

	    /**
	     * Unlike the Linux path, timestamps are extracted without first checking the header, and
	     * every series except CPU goes through the unit conversion in buildWindowsList.
	     */
	    protected static VMStatAnalysisResult analyzeWindowsData(VMStatData vmStatData)
	    {
	        VMStatAnalysisResult result = new VMStatAnalysisResult();

	        try {

	            // extract the timestamps and stuff them inside result
	            result.setTimestamps(extractTimestampElements(vmStatData));

	            // r	The number of processes waiting for runtime.
	            result.setR(buildWindowsList(vmStatData, "\\System\\Processor Queue Length"));
	            
	            
	            // b	The number of processes in uninterruptible sleep.	
	            result.setB(buildWindowsList(vmStatData, "\\PhysicalDisk(_Total)\\Current Disk Queue Length"));
	            
	            // free	The available memory
	            result.setFree(buildWindowsList(vmStatData, "\\Memory\\Available"));
	            
	            // si 	Pages paged-in
	            result.setSi(buildWindowsList(vmStatData, "\\Memory\\Pages Input/sec"));
	            
	            // so 	Pages paged-out
	            result.setSo(buildWindowsList(vmStatData, "\\Memory\\Pages Output/sec"));
	            
	            // in	Interrupts per second, including the clock.	
	            result.setIn(buildWindowsList(vmStatData, "\\Processor(_Total)\\Interrupts/sec"));
	            
	            // cs	Context switches per second.
	            result.setCs(buildWindowsList(vmStatData, "\\System\\Context Switches/sec"));
	            
	            // bi	Disk read requests per second expressed in blocks per second.	
	            result.setBi(buildWindowsList(vmStatData, "\\PhysicalDisk(_Total)\\Disk Transfers/sec"));
	            
	            // bo	Disk write requests per second expressed in blocks per second.
	            result.setBo(buildWindowsList(vmStatData, "\\PhysicalDisk(_Total)\\Disk Writes/sec"));    
	            
	            result.setCpu(buildWindowsCPU(vmStatData));
	            
	        } catch (Exception e) {
	            	s_logger.error("Failed to analyzeWindowsData: " + ExceptionUtil.getDetails(e));
	        }

	        return result;
	    }
	    
	/**
	 * The unit is read from the matched header before the values, so a column headed
	 * "\Memory\Available MBytes" is converted from megabytes to kilobytes.
	 */
	public static List<Integer> buildWindowsList(VMStatData vmStatData, String elementName) {
        try {
            int elementIndex = extractWindowsElementIndex(vmStatData, elementName);
            // With index -1, headerElements.get(-1) throws inside findBytesFormat, which logs it
            // and falls back to bytes before the check below returns null.
            BytesFormatter.Format bytesFromat = findBytesFormat(vmStatData, elementIndex);
            if (elementIndex == -1)
                return null;
            
            List<Integer> vmStatElements = extractWindowsElements(vmStatData, elementIndex, bytesFromat);

            return vmStatElements;
        }
        catch (Exception e)
        {
        	s_logger.error("Failed to build List: " + elementName + ", because: "+ ExceptionUtil.getDetails(e));
        	return null;
        	
        }
 }

	/**
	 * Substring match, first hit wins: a short name can also match a longer counter path that
	 * appears earlier in the header list.
	 */
	private static int extractWindowsElementIndex(VMStatData vmStatData, String elementName) {

        List<String> headerElements = vmStatData.getHeaderElements();

        int counter = 0;
        for (String headerElement : headerElements) {
            if (headerElement.contains(elementName) == true) {
            	return counter;
            }
            counter++;
        }

        return -1;
	}
	
	private static List<Integer> extractWindowsElements(VMStatData vmStatData, int elementIndex, BytesFormatter.Format currentFormat) {
        List<Integer> resultSet = new ArrayList<Integer>();
        try {
            List<List<String>> rows = vmStatData.getRows();

            for (List<String> row : rows) {
                // As on the Linux side, a row too short for the index throws outside the inner try
                // and makes the whole list null.
                String element = row.get(elementIndex);
                
                try {
                	Float elementFloat = Float.valueOf(element.trim());
                	
                	// Columns without a unit token were assigned bytes, so every Windows series,
                	// including plain counts, is expressed in kilobytes before rounding.
                	Float floatInKB = BytesFormatter.convertTo(elementFloat, currentFormat, BytesFormatter.Format.kb);
                	
                    // Math.round on a float returns an int and rounds half up: 1023.5 becomes
                    // 1024.
                    resultSet.add(Math.round(floatInKB));
                } catch (Exception e) {
                	s_logger.error("Failed to parse Integer: " + element);
                }

            }
            return resultSet;
        }
        catch (Exception e)
        {
        	s_logger.error("Failed to extractWindowsElements: " + ExceptionUtil.getDetails(e));
        	return null;
        }
    }

	/**
	 * Same walk as extractWindowsElements but without unit conversion, since the CPU columns hold
	 * percentages that are only rounded.
	 */
	private static List<Integer> extractWindowsCPUElements(VMStatData vmStatData, int elementIndex) {
        List<Integer> resultSet = new ArrayList<Integer>();
        try {
            List<List<String>> rows = vmStatData.getRows();

            for (List<String> row : rows) {
                String element = row.get(elementIndex);
                
                try {
                	Float elementFloat = Float.valueOf(element.trim());
                	                	
                    resultSet.add(Math.round(elementFloat));
                } catch (Exception e) {
                	s_logger.error("Failed to parse Integer: " + element);
                }

            }
            return resultSet;
        }
        catch (Exception e)
        {
        	s_logger.error("Failed to extractWindowsElements: " + ExceptionUtil.getDetails(e));
        	return null;
        }
    }

	/**
	 * Returns the first token found from kilobytes to terabytes; a header with none, or an index
	 * the header list lacks, yields bytes.
	 */
	private static BytesFormatter.Format findBytesFormat(VMStatData vmStatData, int elementIndex) {
		try
        {
        	List<String> headerElements = vmStatData.getHeaderElements();
        	// An index of -1 or one past the end throws here and is caught below, which leads to
        	// the bytes default.
        	String headerElement = headerElements.get(elementIndex);

        	if (headerElement.contains(KBYTES)) {
        		return BytesFormatter.Format.kb;
        	}
        	else if (headerElement.contains(MBYTES)) {
        		return BytesFormatter.Format.mb;
        	}
        	else if (headerElement.contains(GBYTES)) {
        		return BytesFormatter.Format.gb;
        	}
        	else if (headerElement.contains(TBYTES)) {
        		return BytesFormatter.Format.tb;
        	}
        }
        catch(Exception e)
        {
        	s_logger.error("Failed to findBytesFormat: " + ExceptionUtil.getDetails(e));
        }
		// Default to bytes
		return BytesFormatter.Format.b;
	}

	/**
	 * Treats a digit as the first character of the first header as the sign of a leading timestamp
	 * column; an empty header list or empty first header throws and yields false.
	 */
	public static boolean isTimestampPresent(VMStatData vmStatData)
	{
	    try
        {
        	String headerElement = vmStatData.getHeaderElements().get(0);
        	Character firstCharacter = headerElement.charAt(0);
        	return Character.isDigit(firstCharacter);
        }
        catch(Exception e)
        {
          return Boolean.FALSE;
        }
	}

	public static List<Calendar> extractTimestampElements(VMStatData vmStatData)
	{
		List<Calendar> resultSet = new ArrayList<Calendar>();
        try {
            List<List<String>> rows = vmStatData.getRows();

            for (List<String> row : rows) {
                
                // Timestamps are always first field in a row
            	String element = row.get(0);
            	
                try {
                	Calendar cal;
                	// The pattern is chosen per row with the same parser-class test that analyze
                	// uses.
                	if(vmStatData.getVmStatParserType().equals(VMStatWindowsParser.class))
                	{
                		cal = convertToTimestamp(element, WINDOWS_FORMAT);
                	}
                	else
                	{
                		// The Linux pattern has no date part, so the parsed Calendar lands on the
                		// epoch day and only its time of day carries meaning.
                		cal = convertToTimestamp(element, LINUX_FORMAT);
                	}
                	// convertToTimestamp returns null instead of throwing on a bad string, so a
                	// failed row adds a null entry and the list keeps one entry per row.
                	resultSet.add(cal);
                } catch (Exception e) {
                	s_logger.error("Failed to parse calendar: " + element);
                }

            }
            return resultSet;
        }
        catch (Exception e)
        {
        	s_logger.error("Failed to extractTimeStampElements: " + ExceptionUtil.getDetails(e));
        	return null;
        }
	}

	/**
	 * Returns null on any parse failure, which callers store as is.
	 */
	public static Calendar convertToTimestamp(String timeStampString, String format)
	{
	    try 
	    {
	        // A fresh SimpleDateFormat per call, since instances keep internal state and are not
	        // safe to share between threads calling these static methods.
	        SimpleDateFormat formatter = new SimpleDateFormat(format);
	        // The Calendar uses the default time zone and locale, the same ones the formatter used
	        // while parsing.
	        Calendar cal = Calendar.getInstance();      
	        cal.setTime(formatter.parse(timeStampString));
	        return cal;
	    }
	    catch (Exception e)
        {
            s_logger.error("Failed to convert timestamp: " + timeStampString);
            return null;
        }
	}
}
