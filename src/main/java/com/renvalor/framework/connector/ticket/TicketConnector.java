/*
 * The contract each ticketing tool implements, so TicketConnectorFactory can hand back whichever
 * one is configured.
 */
package com.renvalor.framework.connector.ticket;

/**
 * Opens tickets in a ticketing tool; returns the tool's reply, or null when it failed.
 */
public interface TicketConnector {

	String create(Ticket ticket);
}
