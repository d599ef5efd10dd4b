/*
 * Stand-in for the product's distribution server (the update buckets and the Java downloads), for
 * trying the update service on a machine that can't reach it. Not part of the product.
 *
 * Serves a folder over plain HTTP on 127.0.0.1. It also answers requests for absolute URLs, as a
 * proxy does, so that the JVM's proxy settings (http.proxyHost, https.proxyHost) bring the hosts
 * that the code names to it; it refuses CONNECT, so the code's https-to-http fallbacks are taken.
 * A file named latest-<arch>.zip is answered as text/plain with its content (the name of the
 * package it points at); any other file as it is; a missing file is a 404.
 *
 * Start: java stubs/DistServer.java <folder> <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DistServer {

	public static void main(String[] args) throws IOException {
		Path root = Paths.get(args[0]).toAbsolutePath().normalize();
		int port = Integer.parseInt(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + answer(root, exchange));
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("Serving " + root + " on http://127.0.0.1:" + port);
	}

	private static int answer(Path root, HttpExchange exchange) throws IOException {
		if (!"GET".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			return 405;
		}
		String path = exchange.getRequestURI().getPath();
		Path file = root.resolve(path == null ? "" : path.replaceFirst("^/+", "")).normalize();
		if (!file.startsWith(root) || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			return 404;
		}
		boolean latest = file.getFileName().toString().matches("latest-.+\\.zip");
		exchange.getResponseHeaders().set("Content-Type", latest ? "text/plain" : "application/octet-stream");
		exchange.sendResponseHeaders(200, Files.size(file));
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file, out);
		}
		return 200;
	}

}
