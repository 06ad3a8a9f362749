package bidsync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stand-in for the BidSync server, which can't be had here: a small HTTP server on localhost that
 * answers the requests AuctionClient makes (see ../shared/NOTES.md) from the accounts, items and
 * watch lists of a data file, kept in memory while it runs.
 * Start: java -cp target/test-classes bidsync.BidSyncServer PORT stubs/bidsync.txt
 */
public class BidSyncServer {
	static class Item {
		String id, description, buyNow, quantity, seller, start, end, state;
		double price;
		List<String> bidders = new ArrayList<>();

		/** The last bidder is the high bidder; "" while nobody has bid. */
		String highBidder() {
			return bidders.isEmpty() ? "" : bidders.get(bidders.size() - 1);
		}
	}

	final Map<String, String[]> accounts = new HashMap<>(); // user -> password, rating
	final Map<String, Item> items = new LinkedHashMap<>();
	final Map<String, Set<String>> watches = new HashMap<>();
	HttpServer server;

	public static BidSyncServer start(int port, String dataFile) throws IOException {
		BidSyncServer stub = new BidSyncServer();
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] f = line.split(" ", 2);
			if (line.startsWith("account ")) {
				String[] a = f[1].split(" ");
				stub.accounts.put(a[0], new String[] { a[1], a[2] });
			} else if (line.startsWith("watch ")) {
				String[] w = f[1].split(" ");
				stub.watchList(w[0]).add(w[1]);
			} else if (line.startsWith("item ")) {
				String[] v = f[1].split("\\|", -1);
				Item item = new Item();
				item.id = v[0];
				item.price = Double.parseDouble(v[1]);
				item.description = v[2];
				item.buyNow = v[3];
				item.quantity = v[4];
				item.seller = v[5];
				item.start = v[6];
				item.end = v[7];
				item.state = v[8];
				for (String bidder : v[9].split(",")) {
					if (!bidder.isEmpty()) item.bidders.add(bidder);
				}
				stub.items.put(item.id, item);
			}
		}
		stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		stub.server.createContext("/", stub::handle);
		stub.server.start();
		return stub;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	Set<String> watchList(String user) {
		return watches.computeIfAbsent(user, u -> new LinkedHashSet<>());
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		try (InputStream body = exchange.getRequestBody()) {
			while (body.read() != -1) { }
		}
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.putIfAbsent(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		byte[] answer;
		String type = "text/xml";
		if (exchange.getRequestURI().getPath().startsWith("/img")) {
			answer = image(query.getOrDefault("id", ""));
			type = "image/png";
		} else {
			answer = answer(query, exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	String answer(Map<String, String> query, String host) {
		String user = query.getOrDefault("user", "");
		String[] account = accounts.get(user);
		if (account == null || !account[0].equals(query.get("pass"))) {
			return error("Unknown user or wrong password.", 401);
		}
		String name = query.getOrDefault("name", "");
		Item item = items.get(query.getOrDefault("id", ""));
		switch (name) {
		case "buy":
			return list("watch", user, host) + list("bid", user, host) + list("won", user, host) + list("lost", user, host);
		case "sell":
			return list("sell", user, host) + list("sold", user, host) + list("unsold", user, host) + list("pending", user, host);
		case "item": case "add": case "del":
			if (item == null) return error("No such item.", 404);
			break;
		default:
			StringBuilder found = new StringBuilder();
			for (Item each : items.values()) {
				if (each.state.equals("open") && each.description.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
					found.append(render(each, host));
				}
			}
			return found.toString();
		}
		if (name.equals("item")) return render(item, host);
		if (name.equals("del")) {
			watchList(user).remove(item.id);
			return "<ok />";
		}
		String max = query.getOrDefault("max", "");
		if (max.isEmpty()) {
			watchList(user).add(item.id);
			return "<ok />";
		}
		double amount;
		try {
			amount = Double.parseDouble(max);
		} catch (NumberFormatException notNumber) {
			return error("Your bid is not a number.", 422);
		}
		if (!item.state.equals("open")) return error("This auction is not open.", 409);
		if (amount <= item.price) return error("Your bid must be above the current price of " + money(item.price) + ".", 422);
		item.price = amount;
		item.bidders.add(user);
		return "<ok />";
	}

	String list(String tag, String user, String host) {
		StringBuilder out = new StringBuilder("<" + tag + ">");
		for (Item item : items.values()) {
			boolean bidOn = item.bidders.contains(user);
			boolean high = item.highBidder().equals(user);
			boolean mine = item.seller.equals(user);
			boolean in;
			switch (tag) {
			case "watch": in = watchList(user).contains(item.id); break;
			case "bid": in = bidOn && item.state.equals("open"); break;
			case "won": in = high && item.state.equals("ended"); break;
			case "lost": in = bidOn && !high && item.state.equals("ended"); break;
			case "sell": in = mine && item.state.equals("open"); break;
			case "sold": in = mine && item.state.equals("ended") && !item.bidders.isEmpty(); break;
			case "unsold": in = mine && item.state.equals("ended") && item.bidders.isEmpty(); break;
			default: in = mine && item.state.equals("pending");
			}
			if (in) out.append(render(item, host));
		}
		return out.append("</").append(tag).append(">").toString();
	}

	String render(Item item, String host) {
		String bidder = item.highBidder();
		return "<item id='" + item.id + "' price='" + money(item.price) + "' desc='" + escape(item.description)
			+ "' buy='" + item.buyNow + "' bid='" + item.bidders.size() + "' end='" + item.end + "' qty='" + item.quantity
			+ "' start='" + item.start + "' seller='" + item.seller + "' srating='" + accounts.get(item.seller)[1]
			+ "' bidder='" + bidder + "' brating='" + (bidder.isEmpty() ? "" : accounts.get(bidder)[1])
			+ "' img='http://" + host + "/img?id=" + item.id + "' />";
	}

	static String money(double amount) {
		return String.format(Locale.ROOT, "%.2f", amount);
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String error(String message, int code) {
		return "<error msg='" + message + "' id='" + code + "' />";
	}

	/** A small picture of the item: a band of colour taken from its id. */
	static byte[] image(String id) throws IOException {
		BufferedImage picture = new BufferedImage(48, 36, BufferedImage.TYPE_INT_RGB);
		int colour = id.hashCode() | 0x404040;
		for (int y = 0; y < 36; y++) {
			for (int x = 0; x < 48; x++) {
				picture.setRGB(x, y, (y / 12 == 1) ? colour : 0xFFFFFF);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		return png.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		BidSyncServer stub = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("BidSync stand-in on http://localhost:" + stub.port() + "/");
	}
}
