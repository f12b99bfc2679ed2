/*
 * Sends one HTTP request to a fixed URL and keeps the response text, or streams the body to a
 * file. Callers first add parameters and headers and set an optional body and file, then call
 * execute. Parameters go into the query string for both methods, but the body is sent only on
 * POST. Any status of 400 or more throws IOException. All settings stay in the fields, so a later
 * execute reuses them.
 */
package net.lorvirio.rest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plain HTTP client for the alarm server: GET with query parameters, POST with headers and a
 * string body. The response body is kept as text, or written to a file after setSave.
 */
public class RestClient {

	public enum RequestMethod {
		GET, POST
	}

	private final String url;
	/**
	 * LinkedHashMap keeps the order in which items were added, so the query lists parameters in
	 * that order; adding a key a second time replaces its value but keeps its first position.
	 */
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private String entity;
	private String response;
	private File saveTo;

	public RestClient(String url) {
		this.url = url;
	}

	public void addParam(String name, String value) {
		params.put(name, value);
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setStringEntity(String entity) {
		this.entity = entity;
	}

	/**
	 * Writes the next response body to path + name, creating the folder.
	 */
	public void setSave(String path, String name) {
		// The result of mkdirs is ignored; the folder may already exist.
		new File(path).mkdirs();
		saveTo = new File(path, name);
	}

	public String getResponse() {
		return response;
	}

	public void execute(RequestMethod method) throws IOException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> p : params.entrySet()) {
			// The first pair gets '?' and the rest '&', each part form-encoded as UTF-8: a=1 and
			// b="x y" give ?a=1&b=x+y. The URL is expected to carry no query of its own.
			query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(p.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(url + query).openConnection();
		try {
			con.setRequestMethod(method.name());
			for (Map.Entry<String, String> h : headers.entrySet()) {
				con.setRequestProperty(h.getKey(), h.getValue());
			}
			// A GET never sends the body, even when one is set.
			if (method == RequestMethod.POST && entity != null) {
				con.setDoOutput(true);
				OutputStream out = con.getOutputStream();
				out.write(entity.getBytes("UTF-8"));
				out.close();
			}
			// Reading the status code completes the request, and it is checked before any body is
			// read.
			if (con.getResponseCode() >= 400) {
				throw new IOException(method + " " + url + ": " + con.getResponseCode());
			}
			InputStream in = con.getInputStream();
			// With a save file set, response is never assigned, so it keeps whatever an earlier
			// call stored.
			OutputStream body = saveTo == null ? new ByteArrayOutputStream() : new FileOutputStream(saveTo);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					body.write(buf, 0, n);
				}
			} finally {
				in.close();
				body.close();
			}
			if (saveTo == null) {
				response = ((ByteArrayOutputStream) body).toString("UTF-8");
			}
		} finally {
			// Runs even when the status check throws, so the connection is released in every case.
			con.disconnect();
		}
	}
}
