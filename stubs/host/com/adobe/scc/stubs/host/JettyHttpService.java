/*
 * Stands in for AEM, the host that loads this bundle; written from this project's callers.
 * The OSGi HttpService on embedded Jetty, on a free loopback port: a servlet registered at an
 * alias serves that path and the paths below it.
 */
package com.adobe.scc.stubs.host;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

class JettyHttpService implements HttpService {

    private final Map<String, Servlet> servlets = new ConcurrentHashMap<>();
    private final Server server = new Server();
    private final HttpServlet dispatcher = new HttpServlet() {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException {
            String path = request.getRequestURI(), alias = null;
            for (String a : servlets.keySet()) {
                if ((path.equals(a) || path.startsWith(a + "/")) && (alias == null || a.length() > alias.length())) {
                    alias = a;
                }
            }
            Servlet servlet = alias == null ? null : servlets.get(alias);
            if (servlet == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            } else {
                servlet.service(request, response);
            }
        }
    };

    JettyHttpService() throws Exception {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(dispatcher), "/*");
        server.setHandler(context);
        server.start();
    }

    int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    void stop() throws Exception {
        server.stop();
    }

    /** Init parameters are not passed on: the bundle gives none. */
    public void registerServlet(String alias, Servlet servlet, Dictionary params, HttpContext httpContext)
            throws ServletException, NamespaceException {
        // The form of the alias and the given HttpContext go unchecked here, and handleSecurity is
        // never called, whereas the OSGi HttpService rejects a malformed alias and runs the
        // context's handleSecurity before each request.
        if (servlets.containsKey(alias)) {
            throw new NamespaceException("Alias already in use: " + alias);
        }
        servlet.init(dispatcher.getServletConfig());
        servlets.put(alias, servlet);
    }

    /**
     * This throws here, whereas the OSGi HttpService serves the named resources at the alias.
     */
    public void registerResources(String alias, String name, HttpContext httpContext) {
        throw new UnsupportedOperationException("registerResources");
    }

    public void unregister(String alias) {
        Servlet servlet = servlets.remove(alias);
        if (servlet == null) {
            throw new IllegalArgumentException("Nothing registered at " + alias);
        }
        servlet.destroy();
    }

    /**
     * This gives null here, whereas the OSGi HttpService returns a new default HttpContext.
     */
    public HttpContext createDefaultHttpContext() {
        return null;
    }
}
