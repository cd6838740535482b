/*
 * Plain data holder for one stored report: source file, request channel, processing status,
 * throughput and pause figures, detected problems, upload and update times, tags and owner
 * details; Lombok generates a getter and setter for every field.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.framework.entity.ReportStatus;

import java.sql.Timestamp;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of the gc_report table, optionally joined with its user's email and name.
 */
@Getter
@Setter
public class GCReport {
	private int id;
	private int userId;
	private String fileName;
	private String filePath;
	private ReportType reportType;
	private ReportStatus status;
	private float throughput;
	private float avgPauseTime;
	private float maxPauseTime;
	private String origin;
	private List<GCProblemType> problems;
	private Timestamp lastUpdated;
	private Timestamp uploadedDate;
	private boolean reportActive;
	private String tags;
	private String email;
	private String name;
	private boolean fmSubscribe;
}
