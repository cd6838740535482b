/*
 * Runs the application in an embedded Jetty by reading web.xml with the JDK's DOM parser and
 * registering what it declares, then offers small HTTP helpers to tests. The constructor works in
 * a fixed order: resource bases, JSP support, listeners, filter holders, filter mappings, servlet
 * holders, servlet mappings, then the catch-all JSP and default servlets, and it starts the server
 * last. The get, post and upload helpers all go through send, which uses one HttpClient whose
 * cookie manager keeps the session across calls. uri resolves the port the server actually bound.
 */
package com.renvalor.web;

import java.io.File;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The web application on an embedded Jetty at an ephemeral loopback port, joined as web.xml joins it: its
 * listeners, its filters in their order with their mappings (less LCFilter, which refuses every request on this machine),
 * its servlets and their mappings, the pages of src/main/webapp and the jars' META-INF/resources. A client keeps the session cookie.
 */
public final class WebXmlServer implements AutoCloseable {

    private final Server server;
    /**
     * One client serves every helper call. Its CookieManager stores the session cookie the context
     * hands out, so a sign-in or upload carries over to later requests.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    public WebXmlServer() throws Exception {
        // Port 0 lets the operating system pick a free loopback port; uri reads the real one once
        // the server has started.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // SESSIONS turns on HTTP sessions, whose cookie the client then keeps.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // the pages, and the static files of the jars' META-INF/resources (webjars), as a container serves them
        List<Resource> bases = new ArrayList<>(List.of(Resource.newResource("src/main/webapp")));
        // Every class-path entry with a META-INF/resources directory adds a base after
        // src/main/webapp. ResourceCollection answers from the first base that holds a path, so
        // the webapp's own files win over the jars' files.
        for (URL jarResources : Collections.list(WebXmlServer.class.getClassLoader().getResources("META-INF/resources"))) {
            bases.add(Resource.newResource(jarResources));
        }
        context.setBaseResource(new ResourceCollection(bases.toArray(new Resource[0])));
        // A URLClassLoader with no URLs of its own, so every class resolves through the test class
        // path as its parent.
        context.setClassLoader(new URLClassLoader(new URL[0], WebXmlServer.class.getClassLoader()));
        // A fresh directory under the servlet-spec temp-dir attribute, where Jasper writes the
        // sources and classes it generates for the JSPs.
        context.setAttribute("javax.servlet.context.tempdir", Files.createTempDirectory("jsp").toFile());
        // Jasper looks up an InstanceManager under this attribute name when it instantiates the
        // objects compiled pages use.
        context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        // Runs Jetty's Jasper initializer while the context starts, so JSP support exists before
        // the servlets below are initialized.
        context.addBean(new ServletContextHandler.Initializer(context, new JettyJasperInitializer()));
        // These are relative paths, so the tests must run with the module root as the working
        // directory, both for this file and for src/main/webapp.
        Element webApp = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/webapp/WEB-INF/web.xml")).getDocumentElement();
        for (Element listener : elements(webApp, "listener")) {
            // Each listener is built with its no-argument constructor and must implement a servlet
            // listener interface. A missing class fails the constructor with
            // ClassNotFoundException.
            context.addEventListener((EventListener) Class.forName(text(listener, "listener-class")).getDeclaredConstructor().newInstance());
        }
        // getElementsByTagName matches the exact tag at any depth, so "filter" never picks up
        // filter-mapping or filter-name elements.
        for (Element filter : elements(webApp, "filter")) {
            String name = text(filter, "filter-name");
            if (!"LCFilter".equals(name)) {
                FilterHolder holder = new FilterHolder(Class.forName(text(filter, "filter-class")).asSubclass(Filter.class));
                holder.setName(name);
                // Async support is granted to every filter, so an async servlet behind any of them
                // is not refused by the chain.
                holder.setAsyncSupported(true);
                for (Element param : elements(filter, "init-param")) {
                    holder.setInitParameter(text(param, "param-name"), text(param, "param-value"));
                }
                // Declaring a holder is separate from mapping it; the next loop adds the mappings
                // by filter name.
                context.getServletHandler().addFilter(holder);
            }
        }
        // Mappings are added in document order, and Jetty runs matching filters in the order their
        // mappings were added, so the chain follows web.xml. LCFilter is skipped here too, because
        // it was never declared and getFilter would find no holder for it.
        for (Element mapping : elements(webApp, "filter-mapping")) {
            if (!"LCFilter".equals(text(mapping, "filter-name"))) {
                FilterHolder holder = context.getServletHandler().getFilter(text(mapping, "filter-name"));
                for (Element pattern : elements(mapping, "url-pattern")) {
                    // Only REQUEST dispatches pass through the filters, so forwards and includes
                    // reach their target directly.
                    context.getServletHandler().addFilterWithMapping(holder, pattern.getTextContent().trim(), EnumSet.of(DispatcherType.REQUEST));
                }
            }
        }
        for (Element servlet : elements(webApp, "servlet")) {
            ServletHolder holder;
            // A servlet names either a class or a jsp-file. The class is loaded without running
            // its static initializers, which wait until Jetty instantiates it.
            if (elements(servlet, "jsp-file").isEmpty()) {
                holder = new ServletHolder(text(servlet, "servlet-name"), Class.forName(text(servlet, "servlet-class"), false, WebXmlServer.class.getClassLoader())
                        .asSubclass(Servlet.class));
            } else {
                // A jsp-file servlet is served by the JSP servlet with its page forced, whatever
                // URL it is mapped to.
                holder = new ServletHolder(text(servlet, "servlet-name"), JettyJspServlet.class);
                holder.setForcedPath(text(servlet, "jsp-file"));
                holder.setInitParameter("jspFile", text(servlet, "jsp-file"));
            }
            // The element's own settings are not read: any multipart-config turns on part parsing
            // with the MultipartConfigElement built here.
            if (!elements(servlet, "multipart-config").isEmpty()) {
                holder.getRegistration().setMultipartConfig(new MultipartConfigElement(""));
            }
            context.getServletHandler().addServlet(holder);
        }
        for (Element mapping : elements(webApp, "servlet-mapping")) {
            // Holders are looked up by name, so every servlet-mapping must name a servlet declared
            // in the loop above.
            ServletHolder holder = context.getServletHandler().getServlet(text(mapping, "servlet-name"));
            for (Element pattern : elements(mapping, "url-pattern")) {
                context.addServlet(holder, pattern.getTextContent().trim());
            }
        }
        // Any path ending in .jsp that no more specific web.xml pattern claims is compiled and
        // served by Jasper.
        context.addServlet(new ServletHolder("jsp", JettyJspServlet.class), "*.jsp");
        // The default servlet serves static files from the resource collection for every path
        // nothing else matched. With dirAllowed false, a directory request gets no listing.
        ServletHolder files = new ServletHolder("default", DefaultServlet.class);
        files.setInitParameter("dirAllowed", "false");
        context.addServlet(files, "/");
        server.setHandler(context);
        server.start();
    }

    /**
     * Collects every descendant with the tag, in document order, into a list that a for-each loop
     * can walk; an absent tag gives an empty list.
     */
    private static List<Element> elements(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    /**
     * Returns the trimmed text of the first descendant with the tag. The tag must be present, or
     * item(0) is null and getTextContent throws NullPointerException.
     */
    private static String text(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    public URI uri(String pathAndQuery) {
        // Built on each call from the connector's local port, which is known only after start. The
        // argument must begin with a slash.
        return URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + pathAndQuery);
    }

    public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // The body is decoded as a string and the status is never checked, so callers assert what
        // they need. The client was built without a redirect policy, so it does not follow
        // redirects and a 302 comes back as it is.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> get(String pathAndQuery) throws Exception {
        return send(HttpRequest.newBuilder(uri(pathAndQuery)));
    }

    /** A form post of name/value pairs. */
    public HttpResponse<String> post(String path, String... params) throws Exception {
        // params alternate name and value and must come in pairs, or params[i + 1] runs past the
        // array. Each one is URL-encoded in UTF-8 and the pairs are joined with &, so ("ts", "a
        // b") gives ts=a+b.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
    }

    /** A multipart upload of one file in the part "file", as the upload forms send it. */
    public HttpResponse<String> upload(String path, String fileName, byte[] content) throws Exception {
        // The boundary comes from the current nanosecond time, and the file content is taken not
        // to contain it.
        String boundary = "----b" + System.nanoTime();
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
        // head, the raw file bytes and tail are copied end to end into one array, so binary
        // content passes through without encoding.
        byte[] body = new byte[head.length + content.length + tail.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(content, 0, body, head.length, content.length);
        System.arraycopy(tail, 0, body, head.length + content.length, tail.length);
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)));
    }

    @Override
    public void close() throws Exception {
        // Stops Jetty; the HttpClient is left as it is.
        server.stop();
    }
}
