package com.alipay.android.pay.server;

import com.alipay.android.pay.KeyCodec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the pay server behind PayUtil's five URLs (BASE_URL /api/alipay/...), on 127.0.0.1.
 * Point the app at it with -Ddalranix.payserver.url=http://127.0.0.1:PORT/mjkf (read when PayUtil
 * loads). Run alone: java ... com.alipay.android.pay.server.PayServerStandIn [port [pid price subject body]].
 * <ul>
 * <li>product/read?pid: DES-coded "success:id|subject|body|price" of a product added with addProduct,
 * else DES-coded "error:...".</li>
 * <li>config/read?pn: DES-coded JSON partner/seller/publicKey/privatePkcs8 of an RSA key pair made at
 * start (no keys are kept anywhere).</li>
 * <li>user/add1?dev&amp;pn&amp;pid: counts one use of a trial.</li>
 * <li>user/chk?dev&amp;pn&amp;pid: "paid" only for a device a test's own markPaid call named,
 * "count:USES" only for one a test's own startTrial call named, else "unpaid".</li>
 * <li>user/add: Alipay's payment notice. No Alipay calls here and a notice cannot be checked, so it
 * answers "fail" and marks nothing paid.</li>
 * </ul>
 * The DES key is the one PayUtil decodes the answers with.
 */
public class PayServerStandIn {
	public static final String URL_PROPERTY = "dalranix.payserver.url";
	private static final String DES_KEY = "CHANGEME";
	private static PayServerStandIn shared;

	private final HttpServer server;
	private final String publicKey;
	private final String privatePkcs8;
	private final Map<String, String> products = new HashMap<String, String>();
	private final Map<String, Integer> uses = new HashMap<String, Integer>();
	private final Set<String> paid = new HashSet<String>();
	private final Set<String> trials = new HashSet<String>();

	private PayServerStandIn(int port) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
		privatePkcs8 = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/mjkf/api/alipay/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String body;
				try {
					body = answer(exchange.getRequestURI());
				} catch (Exception e) {
					body = null;
				}
				byte[] bs = (body == null ? "" : body).getBytes("UTF-8");
				exchange.sendResponseHeaders(body == null ? 500 : 200, bs.length);
				OutputStream os = exchange.getResponseBody();
				os.write(bs);
				os.close();
			}
		});
		server.start();
	}

	/** Starts a stand-in on 127.0.0.1:port (0: a free port). */
	public static PayServerStandIn start(int port) throws Exception {
		return new PayServerStandIn(port);
	}

	/**
	 * The stand-in of this class loader: started once, on the port the URL property names or else on a
	 * free port, which then goes into the property.
	 */
	public static synchronized PayServerStandIn shared() throws Exception {
		if (shared == null) {
			String url = System.getProperty(URL_PROPERTY);
			int port = url != null && url.startsWith("http://127.0.0.1:") ? URI.create(url).getPort() : 0;
			shared = start(port);
			System.setProperty(URL_PROPERTY, shared.url());
		}
		return shared;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/mjkf";
	}

	/** Stops answering; shared() then starts a new stand-in on the same port. */
	public void stop() {
		server.stop(0);
		synchronized (PayServerStandIn.class) {
			if (shared == this) {
				shared = null;
			}
		}
	}

	public synchronized void addProduct(String id, String subject, String body, float price) {
		products.put(id, id + "|" + subject + "|" + body + "|" + price);
	}

	/** Only a test's own call marks a device paid. */
	public synchronized void markPaid(String dev, String pn, String pid) {
		paid.add(dev + "&" + pn + "&" + pid);
	}

	/** Only a test's own call puts a device on trial. */
	public synchronized void startTrial(String dev, String pn, String pid) {
		trials.add(dev + "&" + pn + "&" + pid);
	}

	/** Forgets uses, trials and payments. */
	public synchronized void reset() {
		uses.clear();
		trials.clear();
		paid.clear();
	}

	public synchronized int uses(String dev, String pn, String pid) {
		Integer n = uses.get(dev + "&" + pn + "&" + pid);
		return n == null ? 0 : n;
	}

	private synchronized String answer(URI uri) throws Exception {
		String path = uri.getPath().substring("/mjkf/api/alipay/".length());
		Map<String, String> q = new HashMap<String, String>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		String user = q.get("dev") + "&" + q.get("pn") + "&" + q.get("pid");
		if (path.equals("product/read")) {
			String product = products.get(q.get("pid"));
			return KeyCodec.encryptDES(product == null ? "error:no product " + q.get("pid") : "success:" + product, DES_KEY);
		} else if (path.equals("config/read")) {
			return KeyCodec.encryptDES("{\"partner\":\"standin-partner\",\"seller\":\"standin-seller\",\"publicKey\":\"" + publicKey
					+ "\",\"privatePkcs8\":\"" + privatePkcs8 + "\"}", DES_KEY);
		} else if (path.equals("user/add1")) {
			uses.put(user, uses(q.get("dev"), q.get("pn"), q.get("pid")) + 1);
			return "success";
		} else if (path.equals("user/chk")) {
			if (paid.contains(user)) {
				return "paid";
			}
			return trials.contains(user) ? "count:" + uses(q.get("dev"), q.get("pn"), q.get("pid")) : "unpaid";
		} else if (path.equals("user/add")) {
			return "fail";
		}
		return null;
	}

	public static void main(String[] args) throws Exception {
		PayServerStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		if (args.length > 4) {
			s.addProduct(args[1], args[3], args[4], Float.parseFloat(args[2]));
		}
		System.out.println("Pay server stand-in: -D" + URL_PROPERTY + "=" + s.url());
	}
}
