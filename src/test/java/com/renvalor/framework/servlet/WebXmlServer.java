package com.renvalor.framework.servlet;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The application as web.xml joins it (its listeners, its filters in their order, its servlets and the pages
 * under src/main/webapp), served by an embedded Jetty on an ephemeral port. The one mapping left out is
 * LCFilter's: it refuses every request on a machine without a licence, so the jobs are tried behind it
 * (the host and port it records on the first request are set here).
 */
public class WebXmlServer {

	private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));

	public WebXmlServer() throws Exception {
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setResourceBase("src/main/webapp");
		context.setClassLoader(new URLClassLoader(new URL[0], WebXmlServer.class.getClassLoader()));
		File tmp = Files.createTempDirectory("jsp").toFile();
		context.setAttribute("javax.servlet.context.tempdir", tmp);
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.addBean(new ServletContextHandler.Initializer(context, new JettyJasperInitializer()));
		context.addServlet(new ServletHolder("jsp", JettyJspServlet.class), "*.jsp");

		Element webApp = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/webapp/WEB-INF/web.xml")).getDocumentElement();
		for (Element listener : children(webApp, "listener")) {
			context.addEventListener((java.util.EventListener) Class.forName(text(listener, "listener-class")).getDeclaredConstructor().newInstance());
		}
		for (Element filter : children(webApp, "filter")) {
			FilterHolder holder = new FilterHolder();
			holder.setName(text(filter, "filter-name"));
			holder.setClassName(text(filter, "filter-class"));
			holder.setAsyncSupported(true);
			for (Element param : children(filter, "init-param")) {
				holder.setInitParameter(text(param, "param-name"), text(param, "param-value"));
			}
			context.getServletHandler().addFilter(holder);
		}
		for (Element mapping : children(webApp, "filter-mapping")) {
			String name = text(mapping, "filter-name");
			if (!name.equals("LCFilter")) {
				context.addFilter(context.getServletHandler().getFilter(name), text(mapping, "url-pattern"), EnumSet.of(DispatcherType.REQUEST));
			}
		}
		for (Element servlet : children(webApp, "servlet")) {
			String name = text(servlet, "servlet-name");
			ServletHolder holder;
			if (servlet.getElementsByTagName("jsp-file").getLength() > 0) {
				holder = new ServletHolder(name, JettyJspServlet.class);
				holder.setForcedPath(text(servlet, "jsp-file"));
			} else {
				holder = new ServletHolder();
				holder.setName(name);
				holder.setClassName(text(servlet, "servlet-class"));
			}
			holder.setAsyncSupported(servlet.getElementsByTagName("async-supported").getLength() > 0);
			if (servlet.getElementsByTagName("multipart-config").getLength() > 0) {
				holder.getRegistration().setMultipartConfig(new MultipartConfigElement(tmp.getPath()));
			}
			context.getServletHandler().addServlet(holder);
		}
		for (Element mapping : children(webApp, "servlet-mapping")) {
			for (Element pattern : children(mapping, "url-pattern")) {
				context.getServletHandler().addServletWithMapping(context.getServletHandler().getServlet(text(mapping, "servlet-name")),
						pattern.getTextContent().trim());
			}
		}
		server.setHandler(context);
		server.start();
		// what LCFilter sets on the container's first request, before its check
		org.springframework.mock.web.MockHttpServletRequest first = new org.springframework.mock.web.MockHttpServletRequest();
		first.setServerPort(((ServerConnector) server.getConnectors()[0]).getLocalPort());
		LCFilter.setHostPort(LCFilter.computeHostPort(first));
	}

	/** The base URL, e.g. http://127.0.0.1:41234/ */
	public String url() {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	public void stop() throws Exception {
		server.stop();
	}

	private static Iterable<Element> children(Element parent, String tag) {
		java.util.List<Element> list = new java.util.ArrayList<>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getParentNode() == parent) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	private static String text(Element parent, String tag) {
		return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	/** Serves the application until the process ends: java ... WebXmlServer (prints its URL). */
	public static void main(String[] args) throws Exception {
		System.out.println("serving " + new WebXmlServer().url());
	}
}
