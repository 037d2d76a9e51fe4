package com.solrator.toolkit.util;

import java.net.InetSocketAddress;

import javax.servlet.Servlet;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/** A servlet container on this machine (setting servers.http.host) running one servlet at /s. */
final class ServletHost implements AutoCloseable {

    static final String HOST = System.getProperty("servers.http.host", "127.0.0.1");
    private final Server server = new Server(new InetSocketAddress(HOST, 0));

    /** Starts the servlet with the init parameters given as name, value, name, value ... */
    ServletHost(Class<? extends Servlet> servlet, String... params) throws Exception {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ServletHolder holder = context.addServlet(servlet, "/s");
        for (int i = 0; i < params.length; i += 2) {
            holder.setInitParameter(params[i], params[i + 1]);
        }
        server.setHandler(context);
        server.start();
    }

    String url() {
        return "http://" + HOST + ":" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/s";
    }

    public void close() throws Exception {
        server.stop();
    }
}
