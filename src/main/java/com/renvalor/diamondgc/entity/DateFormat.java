/*
 * Each constant pairs two date format strings, one returned by getCanvasJSFormat and one by
 * getJFreeChartFormat. The second string in each pair is written in Java date pattern letters.
 */
package com.renvalor.diamondgc.entity;

public enum DateFormat {

    /**
     * Both strings are a single space, so a label formatted with this constant shows no date.
     */
    HIDE_VALUES(" ", " "),
    MMM_D_HH_mm("MMM D, HH:mm", "MMM d HH:mm"),
    MMM_D("'mo' M day D", "MMM d"),
    DAY_hh_mm_tt("day D' hh:mm tt", "''d hh:mm a"),
    hh_mm_tt("hh:mm tt", "hh:mm a"),
    hh_mm_ss("hh:mm:ss", "hh:mm:ss"),
    hh_mm_ss_tt("hh:mm:ss tt", "hh:mm:ss a");


    private String canvasJSFormat;
    private String jFreeChartFormat;

    DateFormat(String canvasJSFormat, String jFreeChartFormat) {
        this.canvasJSFormat = canvasJSFormat;
        this.jFreeChartFormat = jFreeChartFormat;
    }

    public String getCanvasJSFormat() {
        return canvasJSFormat;
    }

    public String getJFreeChartFormat() {
        return jFreeChartFormat;
    }
}
