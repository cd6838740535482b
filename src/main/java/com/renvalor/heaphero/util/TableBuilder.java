/*
 * Produces one HTML table row; getRow("Heap", "1 GB") gives <tr><td>Heap</td><td>1 GB</td></tr>,
 * with both strings placed as given.
 */
package com.renvalor.heaphero.util;

/**
 * Rows of the two-column tables of the troubleshooting report.
 */
public class TableBuilder {

	public static String getRow(String name, String value) {
		return "<tr><td>" + name + "</td><td>" + value + "</td></tr>";
	}
}
