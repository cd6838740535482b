package com.renvalor.diamondgc.ui;

public class DiamondGCS3ProcessServlet {
}
