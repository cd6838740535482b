package com.renvalor.diamondgc.ui;

public class MyGCReportServlet {
}
