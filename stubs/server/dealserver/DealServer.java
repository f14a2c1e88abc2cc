// Stand-in for the app's deal server (it can't be had here): plain http on port 80 and https on 443
// of loopback, the host that ServerConfig.SERVER_HOST names. The https certificate is made for
// localhost at start, and the trust store the app's JVM is told to use (javax.net.ssl.trustStore)
// is written to trust it. It serves the deals of a JSON file and the affiliate store's files of a
// folder, and records what the app posts, and whether over http or https.
//
// java -cp target/test-classes dealserver.DealServer <deals.json> <store folder> <trust store>
package dealserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DealServer {

	public static final String PASSWORD = "dealserver";

	private final File deals;
	private final File store;
	private final List<Map<String, String>> records = new ArrayList<Map<String, String>>();
	private int lastUserId = 1000;

	public DealServer(File deals, File store) {
		this.deals = deals;
		this.store = store;
	}

	public static void main(String[] args) throws Exception {
		new DealServer(new File(args[0]), new File(args[1])).start(new File(args[2]));
		System.out.println("deal server: http on port 80, https on port 443");
	}

	public void start(File trustStore) throws Exception {
		SSLContext certificate = makeCertificate(trustStore);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(certificate));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					try {
						serve(exchange);
					} finally {
						exchange.close();
					}
				}
			});
			server.start();
		}
	}

	/** The forms posted to the path, oldest first. */
	public synchronized List<Map<String, String>> received(String path) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> record : records) {
			if (path.equals(record.get("path"))) {
				found.add(record);
			}
		}
		return found;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/GDaffiliateStore/")) {
			File file = new File(store, path.substring("/GDaffiliateStore/".length()));
			if (file.isFile() && file.getParentFile().equals(store)) {
				reply(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		Map<String, String> form = readForm(exchange);
		form.put("scheme", exchange instanceof HttpsExchange ? "https" : "http");
		if (path.equals("/admin/getlatestdeals.php")) {
			if ("admin@email.com".equals(form.get("email")) && "pass".equals(form.get("pass"))) {
				reply(exchange, 200, Files.readAllBytes(deals.toPath()));
			} else {
				reply(exchange, 403, new byte[0]);
			}
		} else if (path.equals("/admin/android_user_registration.php")) {
			String userId = form.get("user_id");
			if (userId == null || userId.isEmpty()) {
				synchronized (this) {
					userId = String.valueOf(++lastUserId);
				}
				form.put("user_id", userId);
			}
			record(path, form);
			reply(exchange, 200, userId.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/admin/near_deal_location.php") || path.equals("/admin/deal_received.php")) {
			record(path, form);
			reply(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
		} else {
			reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized void record(String path, Map<String, String> form) {
		form.put("path", path);
		records.add(form);
		System.out.println("deal server recorded " + form);
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		InputStream in = exchange.getRequestBody();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
						URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
	}

	/** Makes a key pair and certificate for localhost with keytool; the trust store holds the certificate. */
	private static SSLContext makeCertificate(File trustStore) throws Exception {
		File dir = Files.createTempDirectory("dealserver").toFile();
		File keyStore = new File(dir, "server.jks");
		File certificate = new File(dir, "server.pem");
		keytool("-genkeypair", "-alias", "dealserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
				"-keystore", keyStore.getPath(), "-storetype", "JKS", "-storepass", PASSWORD, "-keypass", PASSWORD);
		keytool("-exportcert", "-rfc", "-alias", "dealserver", "-keystore", keyStore.getPath(),
				"-storepass", PASSWORD, "-file", certificate.getPath());
		trustStore.getAbsoluteFile().getParentFile().mkdirs();
		trustStore.delete();
		keytool("-importcert", "-noprompt", "-alias", "dealserver", "-file", certificate.getPath(),
				"-keystore", trustStore.getPath(), "-storetype", "JKS", "-storepass", PASSWORD);

		KeyStore keys = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keyStore)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
		for (String arg : args) {
			command.add(arg);
		}
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed: " + output);
		}
	}
}
