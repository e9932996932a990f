/*
 * Runs ServletDocumentServer inside embedded Jetty bound to an ephemeral loopback port. The first
 * test deploys the webapp directory and posts documents through an http: DocumentConnection. It
 * checks the echoed body, type and cache header, and that a plain GET is refused. The second adds
 * the servlet by hand with a handler class that does not exist and checks that starting Jetty
 * fails with the servlet's message. Each test stops Jetty in finally.
 */
package com.calmezo.io.server;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.io.Connector;
import com.calmezo.io.DocumentConnection;
import com.calmezo.io.IncomingDocument;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.servlet.ServletException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.Test;

class ServletDocumentServerTest {
	/** Jetty deploys the servlet by the shipped web.xml, whose handler.class is the deployer's EchoHandler. */
	@Test
	void servletHandsPostsToTheHandler() throws Exception {
		Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		jetty.setHandler(new WebAppContext("src/main/webapp", "/"));
		jetty.start();
		try {
			// With port 0 the real port is known only after start, so it is read from the first
			// connector.
			int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
			DocumentConnection c = (DocumentConnection) Connector.open("http://localhost:" + port + "/sync/");
			// Two posts on one connection check that it can be reused after a reply.
			for (String body : new String[] { "one", "two" }) {
				OutputStream out = c.createDocument("contacts", "text/x-vcard").getOutputStream();
				out.write(body.getBytes());
				out.close();
				IncomingDocument reply = c.getDocument();
				assertEquals("echo " + body, new String(reply.getInputStream().readAllBytes()));
				assertEquals("text/x-vcard", reply.getMimeType());
				assertEquals("private", reply.getProperty("cache-control"));
			}
			c.close();
			HttpURLConnection get = (HttpURLConnection) new URL("http://localhost:" + port + "/sync/contacts").openConnection();
			// 405 is Method Not Allowed, so a plain GET to the servlet is refused.
			assertEquals(405, get.getResponseCode());
		} finally {
			jetty.stop();
		}
	}

	/** A handler.class that names no class: init() throws, and the servlet does not start. */
	@Test
	void unknownHandlerClassStopsTheStart() throws Exception {
		Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = context.addServlet(ServletDocumentServer.class, "/*");
		holder.setInitParameter(ServletDocumentServer.DOCUMENTHANDLER_CLASS, "com.example.NoSuchHandler");
		// A positive init order makes Jetty initialise the servlet during start. The init failure
		// therefore surfaces from jetty.start instead of on the first request.
		holder.setInitOrder(1);
		jetty.setHandler(context);
		try {
			ServletException e = assertThrows(ServletException.class, jetty::start);
			assertEquals("DocumentHandler class not found.", e.getMessage());
		} finally {
			// stop runs even after the failed start, so a partly started server is shut down.
			jetty.stop();
		}
	}
}
