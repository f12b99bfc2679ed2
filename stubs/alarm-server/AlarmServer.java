/*
 * Serves the locales, categories and songs of an XML data file over HTTP on a loopback port:
 * handle decodes the query and dispatches on the path to an XML reply built by song, locales or
 * rate, or to the bytes of a song's file. Phone ids count up from 1001, and each category's songs
 * are handed out in turn, cycling through the file's order by a per-category counter in turns.
 * Posted ratings are added to the public ratings list under its lock and printed, and an exception
 * in a handler becomes a 500 reply carrying the escaped message.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the alarm server, which can't be had: a small working replacement on a loopback
 * port. It serves the locales, categories and songs of its data file (data.xml beside it, each song
 * with its audio file under songs/), hands out new phone ids, picks the songs of the asked category
 * in turn, and keeps and prints the ratings posted to it.
 * Run: java stubs/alarm-server/AlarmServer.java [port, default 8088] [data file]
 */
public class AlarmServer {

	private final Element data;
	private final File folder;
	private final HttpServer http;
	private final AtomicLong phoneIds = new AtomicLong(1000);
	private final Map<String, Integer> turns = new HashMap<>();
	/** Each rating received, as {phone, song id, value}. */
	public final List<String[]> ratings = new ArrayList<>();

	public AlarmServer(int port, File dataFile) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile);
		data = doc.getDocumentElement();
		folder = dataFile.getAbsoluteFile().getParentFile();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		System.out.println("alarm server: " + ex.getRequestMethod() + " " + ex.getRequestURI());
		try {
			switch (path) {
			case "/register":
				reply(ex, 200, "<register><id>" + phoneIds.incrementAndGet() + "</id></register>");
				break;
			case "/get":
				reply(ex, 200, song(query.get("cat")));
				break;
			case "/file":
				Element s = byId("song", query.get("id"));
				if (s == null) {
					reply(ex, 404, "<error>no such song</error>");
				} else {
					send(ex, 200, Files.readAllBytes(new File(folder, s.getAttribute("file")).toPath()));
				}
				break;
			case "/locales":
				reply(ex, 200, locales());
				break;
			case "/rating":
				rate(ex.getRequestBody());
				reply(ex, 200, "<ok/>");
				break;
			default:
				reply(ex, 404, "<error>unknown</error>");
			}
		} catch (Exception e) {
			reply(ex, 500, "<error>" + esc(String.valueOf(e.getMessage())) + "</error>");
		}
	}

	/** The next song of the category in turn, or an alarm element without id when it has none. */
	private synchronized String song(String category) {
		List<Element> songs = new ArrayList<>();
		NodeList all = data.getElementsByTagName("song");
		for (int i = 0; i < all.getLength(); i++) {
			Element s = (Element) all.item(i);
			if (s.getAttribute("category").equals(category)) {
				songs.add(s);
			}
		}
		if (songs.isEmpty()) {
			return "<alarm/>";
		}
		int turn = turns.merge(category, 1, Integer::sum) - 1;
		Element s = songs.get(turn % songs.size());
		StringBuilder sb = new StringBuilder("<alarm><id>").append(s.getAttribute("id")).append("</id>");
		for (String tag : new String[] { "name", "description", "greeting", "link", "singer", "song" }) {
			sb.append('<').append(tag).append('>').append(esc(s.getAttribute(tag))).append("</").append(tag).append('>');
		}
		return sb.append("</alarm>").toString();
	}

	private String locales() {
		StringBuilder sb = new StringBuilder("<locales>");
		NodeList locales = data.getElementsByTagName("locale");
		for (int i = 0; i < locales.getLength(); i++) {
			Element l = (Element) locales.item(i);
			sb.append("<locale id=\"").append(esc(l.getAttribute("id"))).append("\" name=\"").append(esc(l.getAttribute("name")))
					.append("\" language=\"").append(esc(l.getAttribute("language"))).append("\"/>");
			NodeList categories = l.getElementsByTagName("category");
			for (int k = 0; k < categories.getLength(); k++) {
				Element c = (Element) categories.item(k);
				sb.append("<category><id>").append(esc(c.getAttribute("id"))).append("</id><title>").append(esc(c.getAttribute("title")))
						.append("</title><description>").append(esc(c.getAttribute("description"))).append("</description></category>");
			}
		}
		return sb.append("</locales>").toString();
	}

	private void rate(InputStream body) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body).getDocumentElement();
		NodeList list = root.getElementsByTagName("rating");
		for (int i = 0; i < list.getLength(); i++) {
			Element r = (Element) list.item(i);
			String[] rating = { root.getAttribute("phone"), text(r, "id"), text(r, "value") };
			synchronized (ratings) {
				ratings.add(rating);
			}
			System.out.println("alarm server: phone " + rating[0] + " rated song " + rating[1] + ": " + rating[2]);
		}
	}

	private Element byId(String tag, String id) {
		NodeList all = data.getElementsByTagName(tag);
		for (int i = 0; i < all.getLength(); i++) {
			if (((Element) all.item(i)).getAttribute("id").equals(id)) {
				return (Element) all.item(i);
			}
		}
		return null;
	}

	private static String text(Element parent, String tag) {
		NodeList n = parent.getElementsByTagName(tag);
		return n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void reply(HttpExchange ex, int code, String xml) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/xml;charset=UTF-8");
		send(ex, code, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		File file = new File(args.length > 1 ? args[1] : "stubs/alarm-server/data.xml");
		AlarmServer server = new AlarmServer(port, file);
		System.out.println("alarm server: listening on http://localhost:" + server.port() + " with " + file);
	}
}
