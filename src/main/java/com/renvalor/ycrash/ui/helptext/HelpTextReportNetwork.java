/*
 * Holds the help text for the network report's metrics, graphs and host table columns, one string
 * per constant, returned by getHelpText. Some texts embed HTML, so the view showing them has to
 * render markup rather than escape it, or the tags appear literally.
 */
package com.renvalor.ycrash.ui.helptext;

public enum HelpTextReportNetwork {
	HOST_COUNT("The 'Host Count' metric indicates the total number of hosts that are currently connected to the device being monitored. This information can be useful for understanding the network traffic and identifying potential issues related to network connectivity or bandwidth usage"),
	UDP_CONNECTIONS("The 'UDP Connections' metric shows the total number of User Datagram Protocol (UDP) connections made to the device being monitored. UDP is a connectionless protocol used for fast, low-latency communication. This metric can help you understand overall UDP usage and identify potential issues with UDP connectivity or performance"),
	TCP_IP_CONNECTIONS("The 'TCP/IP Connections' metric shows the total number of TCP/IP connections made to the device being monitored. It can help you understand overall TCP/IP usage and identify potential issues with connectivity or performance"),
	PING("Ping measures the round trip time for a signal to travel from the current device to another and back again, providing insight into network latency and potential connectivity issues"),
	/**
	 * The two literals join with no separator. The first ends in a space so that the sentence and
	 * the appended learn-more anchor stay apart, and the anchor's target attribute opens it in a
	 * new browser tab.
	 */
	TCP_IP_STATES("This graph displays the number of connections in each TCP/IP state, indicating the current status of TCP/IP connections made from the device being monitored. "
			+ "<a class=\"hyperlink underline\" href='https://courses.example/TCPIP_State_Transition_Diagram.pdf' target='_blank'>learn more</a>"),
	HOST_CONNECTIONS("This section shows the TCP/IP connections established with various hosts and their states, such as ESTABLISHED, CLOSE_WAIT, LAST_ACK, ... "
			+ "It provides a breakdown of the number of connections to each host and their respective states"),
	/**
	 * The leading space inside the quotes is part of the returned text, as it also is in
	 * CONNECTIONS below.
	 */
	HOST(" \"Host\" refers to the remote host to which a connection is made in the network"),
	TCP_IP_STATES_TABLE("This graph displays the number of connections in each TCP/IP state to a particular remote host, "
			+ "indicating the current status of TCP/IP connections made from the device being monitored"),
	CONNECTIONS(" \"Connections\" indicates the total number of connections that have been made to a remote host")
	;
	
	/**
	 * Set once per constant by the constructor and read only through getHelpText.
	 */
	private String helpText;
	
	private HelpTextReportNetwork(String helpText) {
		this.helpText = helpText;
	}

	public String getHelpText() {
		return helpText;
	}	
}
