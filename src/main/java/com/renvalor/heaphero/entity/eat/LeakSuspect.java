/*
 * Holder for one page's leak suspects: the table as one prebuilt string, the pie Chart and the
 * Record entries from com.eat.model.leaksuspect. All three are null until their setters run.
 */
package com.renvalor.heaphero.entity.eat;

import com.eat.model.leaksuspect.Record;

import java.util.List;

/**
 * The leak suspects as the report page shows them: a table, a chart and the suspects.
 */
public class LeakSuspect {

	private String tableData;
	private Chart chart;
	private List<Record> records;

	public String getTableData() {
		return tableData;
	}

	public void setTableData(String tableData) {
		this.tableData = tableData;
	}

	public Chart getChart() {
		return chart;
	}

	public void setChart(Chart chart) {
		this.chart = chart;
	}

	public List<Record> getRecords() {
		return records;
	}

	public void setRecords(List<Record> records) {
		this.records = records;
	}
}
