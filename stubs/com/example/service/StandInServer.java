/*
 * Stand-in for the push and tracking server at push.service.example and for the purchase record
 * server, on port 80 of this machine (stubs/hosts maps the names here). It keeps each request for
 * the test that started it and answers 200. The record path is a billing stand-in: it answers
 * unpaid (a body that is not JSON) unless the test's own call has set it to paid (a JSON body).
 */
package com.example.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class StandInServer implements HttpHandler {
	public static final String RECORD_PATH = "/record";

	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> params;

		Request(String method, String path, Map<String, String> params) {
			this.method = method;
			this.path = path;
			this.params = params;
		}
	}

	private final HttpServer server;
	private final List<Request> requests = new ArrayList<Request>();
	private volatile boolean paid;

	public StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public synchronized List<Request> requests(String path) {
		List<Request> result = new ArrayList<Request>();
		for (Request request : requests) {
			if (request.path.equals(path)) {
				result.add(request);
			}
		}
		return result;
	}

	/**
	 * The first request to the path, waiting up to ten seconds for it; null when none came.
	 */
	public synchronized Request await(String path) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (requests(path).isEmpty() && System.currentTimeMillis() < end) {
			wait(100);
		}
		List<Request> found = requests(path);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		decode(exchange.getRequestURI().getRawQuery(), params);
		InputStream body = exchange.getRequestBody();
		Scanner scanner = new Scanner(body, "UTF-8").useDelimiter("\\A");
		decode(scanner.hasNext() ? scanner.next() : null, params);
		String path = exchange.getRequestURI().getPath();
		synchronized (this) {
			requests.add(new Request(exchange.getRequestMethod(), path, params));
			notifyAll();
		}
		byte[] answer = (path.equals(RECORD_PATH) && paid ? "{\"verified\":true}" : "OK").getBytes("UTF-8");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private static void decode(String form, Map<String, String> params) throws UnsupportedEncodingException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}
}
