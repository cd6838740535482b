/*
 * Carries one email record (user id, email type, content, file name, problem type and app), set
 * once through the constructor and read back through getters; the class has no setters.
 */
package com.renvalor.framework.fm.entity;

public class EmailStatus {
	private int userId;
	private String emailType;
	private String content;
	private String fileName;
	private String problemType;
	private String app;
	
	/**
	 * Stores each argument as given, with no null checks.
	 */
	public EmailStatus(int userId, String emailType, String content, String fileName, String problemType, String app) {
		this.userId = userId;
		this.emailType = emailType;
		this.content = content;
		this.fileName = fileName;
		this.problemType = problemType;
		this.app = app;
	}

	public int getUserId() {
		return userId;
	}

	public String getEmailType() {
		return emailType;
	}

	public String getContent() {
		return content;
	}

	public String getFileName() {
		return fileName;
	}

	public String getProblemType() {
		return problemType;
	}

	public String getApp() {
		return app;
	}

}
