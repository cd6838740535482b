/*
 * Rebuilds the flattened DataTables request parameters into a nested JSON object and hands it to
 * Gson to produce a DataTableEntity, so the key names built here must match that class. Numbers
 * fall back to defaults, indexed groups are read until the first missing index, and text values
 * that are absent drop out of the JSON.
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.renvalor.common.entity.DataTableEntity;

/**
 * Reads the parameters a DataTables table sends for server-side paging ("draw", "start",
 * "length", "search[value]", "order[i][column|dir]", "columns[i][data|name]") plus this program's
 * "fileName", "showErrors" and "filterModel" (JSON: header name to selected values).
 */
public class DatatableParamUtility {

	public static DataTableEntity getParams(HttpServletRequest request) {
		JSONObject json = new JSONObject();
		// When a value is missing or not a number, draw and start default to 0 and length to 10.
		json.put("draw", intParam(request, "draw", 0));
		json.put("start", intParam(request, "start", 0));
		json.put("length", intParam(request, "length", 10));

		JSONObject search = new JSONObject();
		// org.json removes a key that is put with a null value, so a missing search text leaves
		// "value" absent.
		search.put("value", request.getParameter("search[value]"));
		search.put("regex", Boolean.parseBoolean(request.getParameter("search[regex]")));
		json.put("search", search);

		JSONArray orders = new JSONArray();
		// Reading stops at the first index that has no column. Given order[0] and order[2] without
		// order[1], only one order is read.
		for (int i = 0; request.getParameter("order[" + i + "][column]") != null; i++) {
			JSONObject order = new JSONObject();
			order.put("column", intParam(request, "order[" + i + "][column]", 0));
			order.put("dir", request.getParameter("order[" + i + "][dir]"));
			orders.put(order);
		}
		json.put("orders", orders);

		JSONArray columns = new JSONArray();
		for (int i = 0; request.getParameter("columns[" + i + "][data]") != null; i++) {
			JSONObject column = new JSONObject();
			column.put("data", request.getParameter("columns[" + i + "][data]"));
			column.put("name", request.getParameter("columns[" + i + "][name]"));
			columns.put(column);
		}
		if (columns.length() > 0) {
			// When there are no columns the key is left out, so the entity keeps whatever Gson
			// leaves for an absent key.
			json.put("columns", columns);
		}

		json.put("fileName", request.getParameter("fileName"));
		json.put("showErrors", request.getParameter("showErrors"));
		String filterModel = request.getParameter("filterModel");
		if (StringUtil.isValid(filterModel)) {
			// Malformed JSON makes the JSONObject constructor throw, and the whole call fails.
			json.put("filterModel", new JSONObject(filterModel));
		}
		return new Gson().fromJson(json.toString(), DataTableEntity.class);
	}

	private static int intParam(HttpServletRequest request, String name, int defaultValue) {
		try {
			// A missing parameter throws on trim and a non-number throws on parseInt, and the
			// catch handles both. " 25 " gives 25.
			return Integer.parseInt(request.getParameter(name).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
