/*
 * Maps request strings to heap-analysis grouping enums by case-insensitive comparison with each
 * enum's toString, and builds HTML fragments and chart data for the heap report.
 * buildLeakSuspectContent turns a leak-suspect model into escaped, linked table rows plus chart
 * lists colored from the shared palette. buildSystemPropertiesTable renders properties as rows,
 * masking values when the data-masking setting is on.
 */
package com.renvalor.heaphero.util;

import com.eat.model.dominatortree.Grouping;
import com.eat.model.gcrootpath.Group;
import com.eat.model.histogram.HistogramGroupType;
import com.eat.model.leaksuspect.Record;
import com.eat.model.leaksuspect.Slice;
import com.eat.model.systemproperties.SystemProperties;
import com.renvalor.heaphero.entity.eat.Chart;
import com.renvalor.heaphero.entity.eat.LeakSuspect;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.yccloud.entity.AppSettings;
import com.renvalor.yccloud.entity.AppSettingsProperty;
import com.renvalor.yccloud.util.AppSettingsUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class EATUtil {
	
	public static final int TXT_TRIM_INDEX = 40;

	private static final String HINT = "Hint";


    /**
     * Returns null when groupBy is null or matches none of the four groupings, so callers must
     * handle a missing value.
     */
    public static HistogramGroupType getHistogramGroup(String groupBy) {
        if (HistogramGroupType.BY_CLASS.toString().equalsIgnoreCase(groupBy)) {
            return HistogramGroupType.BY_CLASS;
        } else if (HistogramGroupType.BY_SUPERCLASS.toString().equalsIgnoreCase(groupBy)) {
            return HistogramGroupType.BY_SUPERCLASS;
        } else if (HistogramGroupType.BY_CLASSLOADER.toString().equalsIgnoreCase(groupBy)) {
            return HistogramGroupType.BY_CLASSLOADER;
        } else if (HistogramGroupType.BY_PACKAGE.toString().equalsIgnoreCase(groupBy)) {
            return HistogramGroupType.BY_PACKAGE;
        }
        return null;
    }

    /**
     * Unlike the other two lookups, an unmatched or null groupBy falls back to Grouping.NONE
     * instead of null.
     */
    public static Grouping getDominatoGroup(String groupBy) {
        if (Grouping.BY_CLASS.toString().equalsIgnoreCase(groupBy)) {
            return Grouping.BY_CLASS;
        } else if (Grouping.BY_CLASSLOADER.toString().equalsIgnoreCase(groupBy)) {
            return Grouping.BY_CLASSLOADER;
        } else if (Grouping.BY_PACKAGE.toString().equalsIgnoreCase(groupBy)) {
            return Grouping.BY_PACKAGE;
        }
        return Grouping.NONE;
    }

    public static Group getMergedToGCRootGroup(String groupBy) {
        if (Group.FROM_GC_ROOTS.toString().equalsIgnoreCase(groupBy)) {
            return Group.FROM_GC_ROOTS;
        } else if (Group.FROM_GC_ROOTS_BY_CLASS.toString().equalsIgnoreCase(groupBy)) {
            return Group.FROM_GC_ROOTS_BY_CLASS;
        } else if (Group.FROM_OBJECTS_BY_CLASS.toString().equalsIgnoreCase(groupBy)) {
            return Group.FROM_OBJECTS_BY_CLASS;
        }
        return null;
    }

    public static String getFormattedDate(long date) {
        // SimpleDateFormat is not thread-safe, so a fresh instance per call keeps concurrent
        // callers apart; the epoch millis are shown in the JVM's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }

    public static String getConvertedVal(long sizeInBytes){
        // The division is on longs, so the KB value drops any remainder before the MB and GB
        // steps; 3221225472 bytes gives 3145728 KB, 3072.0 MB and 3.0 GB, so "3.0 GB" is returned.
        double sizeInKb = sizeInBytes / (1024);
        double sizeInMb = sizeInKb / (1024);
        double sizeInGb = sizeInMb / (1024);
        // A unit is chosen once its value reaches 1; below that, 1536 bytes for example gives "1.0
        // KB".
        if (sizeInGb > 1 || sizeInGb == 1) {
            return sizeInGb + " GB";
        }else if (sizeInMb > 1 || sizeInMb == 1) {
            return sizeInMb + " MB";
        }
        return sizeInKb + " KB";
    }

    public static String getIcon(int objectType) {
        // Only type 2 gets the archive icon; types 1, 3 and any other value share the code-file
        // icon.
        switch (objectType) {
            case 1:
                return "<i class=\"fa fa-file-code-o\" aria-hidden=\"true\"></i>";
            case 2:
                return "<i class=\"fa fa-file-archive-o\" aria-hidden=\"true\"></i>";
            case 3:
                return "<i class=\"fa fa-file-code-o\" aria-hidden=\"true\"></i>";
            default:
                return "<i class=\"fa fa-file-code-o\" aria-hidden=\"true\"></i>";
        }
    }

    public static String getCaretUpDownIcon(boolean isGCRoot) {
        return null;
    }

    /**
     * Both arguments are inserted without escaping, so callers pass ready HTML, as
     * getLeakSuspectName does with its escaped tooltip text.
     */
    public static String getTextWithToolTip(String value,String toolTipValue){
    	StringBuilder builder = new StringBuilder();
    	builder.append("<span data-bs-toggle=\"tooltip\" data-bs-placement=\"top\" data-bs-custom-class=\"custom-tooltip\"")
    	.append("title=\""+toolTipValue+"\">")
    	.append(value)
    	.append("</span>");
    	return builder.toString();
    }
    
    private static String getLeakSuspectName(int index,String suspectName){
    	// The check is case-sensitive: names containing Hint become a plain underlined span with
    	// no click handler or tooltip, all others a link opening the tree view for this record's
    	// index.
    	if(!suspectName.contains(HINT)){
    		String trimmedSuspectName = "<a class=\"text-black text-decoration-underline p-s\" id=\"ps_ls_short_path_"+index+"\" "
    				+ "onclick=\"openLeakSuspectTreeView("+index+")\">"+escapeHtml(StringUtil.trim(suspectName,TXT_TRIM_INDEX))+"</a>";
    		return getTextWithToolTip(trimmedSuspectName, escapeHtml(suspectName));
    	}else{
    		String trimmedSuspectName = "<span class=\"text-black text-decoration-underline\">"+escapeHtml(StringUtil.trim(suspectName,TXT_TRIM_INDEX))+"</span>";
    		return trimmedSuspectName;
    	}
    }

    /**
     * Replaces the five HTML-special characters with entities so names render as text; null stays
     * null.
     */
    private static String escapeHtml(String text) {
    	if (text == null) {
    		return null;
    	}
    	StringBuilder escaped = new StringBuilder(text.length());
    	for (char c : text.toCharArray()) {
    		switch (c) {
    			case '&': escaped.append("&amp;"); break;
    			case '<': escaped.append("&lt;"); break;
    			case '>': escaped.append("&gt;"); break;
    			case '"': escaped.append("&quot;"); break;
    			case '\'': escaped.append("&#39;"); break;
    			default: escaped.append(c);
    		}
    	}
    	return escaped.toString();
    }

    /**
     * Palette for leak-suspect chart slices, applied by position: the first slice gets the first
     * color, and so on.
     */
    public final static List<String> colors = new ArrayList<String>(Arrays.asList(

    		"#F17028","#FFD9C3",
	      	"#FFC09D",
			"#FEAB7C",
			"#FF965B",
			"#ED9463",
			"#D4743E",
			"#B84F14",
			"#8B4016",
			"#59331E", 
			"#69422E", 
			"#91644C", 
			"#C59E8A"
    	
    ));

    public static LeakSuspect buildLeakSuspectContent(com.eat.model.leaksuspect.LeakSuspect leakSuspect) {

    	LeakSuspect leakedData = new LeakSuspect();
    	// A null model or one with no detected suspect yields an empty LeakSuspect, not null.
    	if(leakSuspect == null){
    		return leakedData;
    	}
    	if(!leakSuspect.isLeakSuspectDetected()){
    		return leakedData;
    	}
    	
        List<String> labels = new ArrayList<>();
        List<String> data = new ArrayList<>();
        List<String> bgColors = new ArrayList<>();
        
        StringBuilder builder = new StringBuilder();
        for (Record record : leakSuspect.getRecords()) {
        	String suspectName = getLeakSuspectName(record.getIndex(), record.getName());
        	builder.append(TableBuilder.getRow(suspectName, record.getDesc()));
        }
        
        int i = 0;
        // labels, data and bgColors are filled in step, so one index refers to the same slice in
        // all three lists.
        for (Slice slice : leakSuspect.getSlices()) {
            labels.add(slice.getLabel());
            data.add(String.valueOf(slice.getValue()));
            bgColors.add(colors.get(i));
            i = i + 1;
        }
     
      
        Chart chart = new Chart();
        chart.setColors(bgColors);
        chart.setData(data);
        chart.setLabels(labels);
        
        leakedData.setTableData(builder.toString());
        leakedData.setChart(chart);
        leakedData.setRecords(leakSuspect.getRecords());
        
        return leakedData;
    }

public static List<String> buildSystemPropertiesTable(SystemProperties sysProp,HttpServletRequest request) {
	
	StringBuilder sysPropertiesBuilder = new StringBuilder();
	// The result list holds a single element: the concatenated HTML of all property rows.
	List<String> list = new ArrayList<String>(1);
	String value = null;
	Map<String, String> map = sysProp.getProperties();
  	AppSettingsProperty appSettingsProperty = AppSettings.MASK_DATA.get(request);
    // maskPercentage stays null when the MASK_DATA setting is off; otherwise it is derived from
    // the setting's value and passed to getMaskData for each entry.
    Double maskPercentage = appSettingsProperty.getStatus() ? AppSettingsUtil.getMaskpercentageValue(appSettingsProperty.getValue(), request) : null;
	
	for(Map.Entry<String, String> entry : map.entrySet()) {
		  value = TextUtil.getMaskData(entry.getKey(), entry.getValue(), request, maskPercentage);
		  sysPropertiesBuilder.append(TableBuilder.getRow(entry.getKey(), value));
	}
	list.add(sysPropertiesBuilder.toString());
	return list;
}

  }
