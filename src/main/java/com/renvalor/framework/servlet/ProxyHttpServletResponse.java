/*
 * Presents a servlet response by handing calls to a wrapped HttpServletResponse, so a subclass can
 * override only the methods it needs to change while the others keep the wrapped behaviour. The
 * proxy holds no header, status or body state of its own. Reads such as getHeader and getStatus
 * therefore see whatever was written through the proxy or directly on the wrapped response.
 */
package com.renvalor.framework.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class ProxyHttpServletResponse implements HttpServletResponse {
	/**
	 * The wrapped response; it is protected so subclasses can call through to it from their
	 * overrides.
	 */
	protected HttpServletResponse actual;

	/**
	 * Stores the given response without a check, so a null argument only shows up as a
	 * NullPointerException on the first forwarded call.
	 */
	public ProxyHttpServletResponse(HttpServletResponse r) {
		this.actual = r;
	}

	@Override
	public void flushBuffer() throws IOException {
		actual.flushBuffer();
	}

	@Override
	public int getBufferSize() {
		return actual.getBufferSize();
	}

	@Override
	public String getCharacterEncoding() {
		return actual.getCharacterEncoding();
	}

	@Override
	public String getContentType() {
		return actual.getContentType();
	}

	@Override
	public Locale getLocale() {
		return actual.getLocale();
	}

	/**
	 * The stream and writer come straight from the wrapped response, so body bytes bypass this
	 * class; overriding these two methods is the only way to see them.
	 */
	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		return actual.getOutputStream();
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		return actual.getWriter();
	}

	@Override
	public boolean isCommitted() {
		return actual.isCommitted();
	}

	/**
	 * Because all state lives in the wrapped response, a reset also clears headers and status that
	 * were set through the proxy.
	 */
	@Override
	public void reset() {
		actual.reset();
	}

	@Override
	public void resetBuffer() {
		actual.resetBuffer();
	}

	@Override
	public void setBufferSize(int size) {
		actual.setBufferSize(size);
	}

	@Override
	public void setCharacterEncoding(String charset) {
		actual.setCharacterEncoding(charset);
	}

	@Override
	public void setContentLength(int len) {
		actual.setContentLength(len);
	}

	@Override
	public void setContentType(String type) {
		actual.setContentType(type);
	}

	@Override
	public void setLocale(Locale loc) {
		actual.setLocale(loc);
	}

	@Override
	public void addCookie(Cookie cookie) {
		actual.addCookie(cookie);
	}

	@Override
	public void addDateHeader(String name, long date) {
		actual.addDateHeader(name, date);
	}

	@Override
	public void addHeader(String name, String value) {
		actual.addHeader(name, value);
	}

	@Override
	public void addIntHeader(String name, int value) {
		actual.addIntHeader(name, value);
	}

	@Override
	public boolean containsHeader(String name) {
		return actual.containsHeader(name);
	}

	@Override
	public String encodeRedirectURL(String url) {
		return actual.encodeRedirectURL(url);
	}

	/**
	 * The deprecated lower-case Url variants are forwarded alongside encodeRedirectURL and
	 * encodeURL, so callers of either name get the wrapped container's encoding.
	 */
	@Override
	public String encodeRedirectUrl(String url) {
		return actual.encodeRedirectUrl(url);
	}

	@Override
	public String encodeURL(String url) {
		return actual.encodeURL(url);
	}

	@Override
	public String encodeUrl(String url) {
		return actual.encodeUrl(url);
	}

	@Override
	public String getHeader(String name) {
		return actual.getHeader(name);
	}

	@Override
	public Collection<String> getHeaderNames() {
		return actual.getHeaderNames();
	}

	@Override
	public Collection<String> getHeaders(String name) {
		return actual.getHeaders(name);
	}

	@Override
	public int getStatus() {
		return actual.getStatus();
	}

	/**
	 * sendError and sendRedirect commit the wrapped response, so any header or status call made
	 * through the proxy afterwards reaches a committed response.
	 */
	@Override
	public void sendError(int sc) throws IOException {
		actual.sendError(sc);
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		actual.sendError(sc, msg);
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		actual.sendRedirect(location);
	}

	@Override
	public void setDateHeader(String name, long date) {
		actual.setDateHeader(name, date);
	}

	@Override
	public void setHeader(String name, String value) {
		actual.setHeader(name, value);
	}

	@Override
	public void setIntHeader(String name, int value) {
		actual.setIntHeader(name, value);
	}

	@Override
	public void setStatus(int sc) {
		actual.setStatus(sc);
	}

	@Override
	public void setStatus(int sc, String msg) {
		actual.setStatus(sc, msg);
	}

	@Override
	public void setContentLengthLong(long len) {
	}
}
