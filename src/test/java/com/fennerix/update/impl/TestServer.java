/*
 * Every request is logged in requests and answered from answers by its path alone, so a query
 * string never selects a different response, and an unknown path gets an empty 404. Tests register
 * bodies with serve, build addresses with url and clear both maps between tests.
 */
package com.fennerix.update.impl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * The tests' HTTP server on 127.0.0.1. It is also the JVM's proxy, so the hosts that the code
 * names come to it; like any HTTP server here it drops CONNECT, so https fails over to http.
 */
final class TestServer {

	interface Answer {
		void answer(HttpExchange exchange) throws IOException;
	}

	static final Map<String, Answer> answers = new ConcurrentHashMap<>();
	static final List<String> requests = new CopyOnWriteArrayList<>();
	private static final HttpServer server;

	static {
		try {
			// Port 0 lets the system pick a free port, which is read back through getAddress
			// wherever it is needed.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", exchange -> {
			try {
				requests.add(exchange.getRequestURI().toString());
				Answer answer = answers.get(exchange.getRequestURI().getPath());
				if (answer == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					answer.answer(exchange);
				}
			} finally {
				// The exchange is closed in every case, so an answer that throws still ends the
				// response.
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// The proxy properties are set once, when the class is first used, and nothing here clears
		// them again.
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", "" + server.getAddress().getPort());
		}
	}

	private TestServer() {
	}

	static String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static void serve(String path, String contentType, byte[] body) {
		answers.put(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		});
	}

}
