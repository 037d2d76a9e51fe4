package com.solrator.toolkit.util;

import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.servlet.Servlet;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.http.CookieCompliance;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/** A servlet container on this machine (setting servers.http.host) running one servlet at /s, over HTTP or HTTPS. */
final class ServletHost implements AutoCloseable {

    static final String HOST = System.getProperty("servers.http.host", "127.0.0.1");
    private final Server server;
    private final String scheme;

    /** Starts the servlet with the init parameters given as name, value, name, value ... */
    ServletHost(Class<? extends Servlet> servlet, String... params) throws Exception {
        this(null, servlet, params);
    }

    /**
     * Over HTTPS with the key store's key (password "pw") when one is given: the toolkit's
     * provider serves the JDK's TLS, so the peers take a CBC suite.
     */
    ServletHost(KeyStore keys, Class<? extends Servlet> servlet, String... params) throws Exception {
        if (keys == null) {
            server = new Server(new InetSocketAddress(HOST, 0));
            scheme = "http";
        } else {
            server = new Server();
            SslContextFactory.Server tls = new SslContextFactory.Server();
            tls.setKeyStore(keys);
            tls.setKeyStorePassword("pw");
            tls.setIncludeCipherSuites("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
            // the JSSE manager client joins its cookies with commas, as RFC 2965 lets it
            HttpConfiguration http = new HttpConfiguration();
            http.setRequestCookieCompliance(CookieCompliance.RFC2965);
            ServerConnector https = new ServerConnector(server, tls, new HttpConnectionFactory(http));
            https.setHost(HOST);
            server.addConnector(https);
            scheme = "https";
        }
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ServletHolder holder = context.addServlet(servlet, "/s");
        for (int i = 0; i < params.length; i += 2) {
            holder.setInitParameter(params[i], params[i + 1]);
        }
        server.setHandler(context);
        server.start();
    }

    String url() {
        return scheme + "://" + HOST + ":" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/s";
    }

    public void close() throws Exception {
        server.stop();
    }
}
