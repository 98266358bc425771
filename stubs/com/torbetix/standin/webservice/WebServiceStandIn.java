/*
 * Stand-in for the payment host's web services, for runs and tests on this machine only (the
 * real host is not to be had): a small SOAP 1.1 over HTTPS server on loopback, built on the JDK's
 * HttpsServer, serving the transaction service (MobileEVTService), the store-manager service
 * (StoreManagerService) and the log-retrieval service (LogRetrievalService) at the paths the app's
 * ServiceConfig names. Every answer is computed from the request and the stand-in's own state
 * (Accounts, StoreManagerService, TransactionService). Not part of the app.
 *
 * Start by itself:  java -cp target/classes com.torbetix.standin.webservice.WebServiceStandIn
 *                   [host:port] [keystore.p12] [keystore password]
 * (defaults: system properties wptmobile.host, standin.keystore and standin.storepass, else
 * 127.0.0.1:18443, target/standin/standin.p12 and changeit; the key store is made by
 * make-cert.sh beside this file).
 */
package com.torbetix.standin.webservice;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torbetix.standin.webservice.SoapMessage.SoapFault;

/**
 * The server: start, stop, and the dispatch of each request to its service.
 */
public final class WebServiceStandIn {

	/** Path prefixes of the transaction service (secure and non-secure, live and test). */
	private static final String[] EVT = { "/smobileevt/", "/mobileevt/", "/securemobileevt/" };

	/** Path prefixes of the store-manager service. */
	private static final String[] STORE_MANAGER = { "/swpzinc/", "/wpzinc/", "/securewpzinc/" };

	/** Path prefixes of the log-retrieval service. */
	private static final String[] LOGS = { "/slogretrievalservice/", "/securelogretrievalservice/", "/logretrievalservice/" };

	private final Accounts accounts = new Accounts();

	private final StoreManagerService storeManager = new StoreManagerService(accounts);

	private final TransactionService transactions = new TransactionService(accounts);

	private HttpsServer server;

	private ExecutorService executor;

	private volatile int serverError;

	/** Gets the users and sessions. */
	public Accounts accounts() {
		return accounts;
	}

	/** Gets the store-manager and log-retrieval service (received logs). */
	public StoreManagerService storeManager() {
		return storeManager;
	}

	/** Gets the transaction service (payments, data sets, keys). */
	public TransactionService transactions() {
		return transactions;
	}

	/**
	 * Makes every request fail with this HTTP status, as a host that is down does; 0 ends that.
	 */
	public void setServerError(int httpStatus) {
		serverError = httpStatus;
	}

	/**
	 * Starts the server.
	 *
	 * @param host the loopback address to listen on
	 * @param port the port (0 for any free one)
	 * @param keyStore a PKCS12 key store holding the server's key and certificate
	 * @param password its password
	 * @return the address listened on
	 */
	public synchronized InetSocketAddress start(String host, int port, String keyStore, char[] password)
			throws IOException, GeneralSecurityException {
		if (server != null) {
			throw new IllegalStateException("already started");
		}
		InetAddress address = InetAddress.getByName(host);
		if (!address.isLoopbackAddress()) {
			throw new IllegalArgumentException("the stand-in listens on loopback only, not " + host);
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			store.load(in, password);
		}
		String alias = store.aliases().nextElement();
		transactions.setSigner((PrivateKey) store.getKey(alias, password), (X509Certificate) store.getCertificate(alias));
		// The JDK's own TLS provider, also where a test runtime installs another one first.
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keys.init(store, password);
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(address, port), 16);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this::handle);
		executor = Executors.newFixedThreadPool(4);
		https.setExecutor(executor);
		https.start();
		server = https;
		return https.getAddress();
	}

	/**
	 * Starts the server from the settings: wptmobile.host (host:port, default 127.0.0.1:18443),
	 * standin.keystore (default target/standin/standin.p12) and standin.storepass (default
	 * changeit).
	 *
	 * @return the started server
	 */
	public static WebServiceStandIn startFromSettings() throws IOException, GeneralSecurityException {
		WebServiceStandIn standIn = new WebServiceStandIn();
		String[] hostPort = System.getProperty("wptmobile.host", "127.0.0.1:18443").trim().split(":");
		standIn.start(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 443,
				System.getProperty("standin.keystore", "target/standin/standin.p12"),
				System.getProperty("standin.storepass", "changeit").toCharArray());
		return standIn;
	}

	/** Stops the server. */
	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/**
	 * Runs the stand-in until the process ends.
	 *
	 * @param args [host:port] [keystore.p12] [keystore password]
	 */
	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			System.setProperty("wptmobile.host", args[0]);
		}
		if (args.length > 1) {
			System.setProperty("standin.keystore", args[1]);
		}
		if (args.length > 2) {
			System.setProperty("standin.storepass", args[2]);
		}
		WebServiceStandIn standIn = startFromSettings();
		InetSocketAddress address = standIn.server.getAddress();
		System.out.println("Web-service stand-in on https://" + address.getAddress().getHostAddress() + ":"
				+ address.getPort() + "; merchant user " + Accounts.MERCHANT_USER + ", terminal user "
				+ Accounts.TERMINAL_USER + ", password " + Accounts.INITIAL_PASSWORD);
	}

	private static boolean under(String path, String[] prefixes) {
		for (String prefix : prefixes) {
			if (path.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			boolean evt = under(path, EVT) && path.endsWith("/services/MobileEVTService");
			boolean storeManagerPath = under(path, STORE_MANAGER) && path.endsWith("/services/StoreManagerService");
			boolean logs = under(path, LOGS) && path.endsWith("/services/LogRetrievalService");
			if (!evt && !storeManagerPath && !logs) {
				send(exchange, 404, "text/plain", "no service at " + path);
				return;
			}
			if (!"POST".equals(exchange.getRequestMethod())) {
				send(exchange, 405, "text/plain", "POST a SOAP request");
				return;
			}
			byte[] body = readAll(exchange.getRequestBody());
			if (serverError != 0) {
				send(exchange, serverError, "text/xml;charset=utf-8",
						SoapMessage.fault(new SoapFault("Server", String.valueOf(serverError), "service unavailable")));
				return;
			}
			String reply;
			try {
				SoapMessage request = SoapMessage.read(body);
				if (evt) {
					String document = transactions.answer(request, request.header.get("TimeStamp"));
					reply = SoapMessage.envelope(request.operation, "http://mobileevt.api.yes",
							"<ns:return>" + SoapMessage.escape(document) + "</ns:return>");
				} else if (logs != "userAppLogRetrieval".equals(request.operation)) {
					throw new SoapFault("Client", "404", request.operation + " is not served at " + path);
				} else {
					String namespace = logs ? "http://logservice.api.yes.com" : "http://easyvhello.api.yes/";
					reply = SoapMessage.envelope(request.operation, namespace,
							storeManager.answer(request).xml("return"));
				}
			} catch (SoapFault fault) {
				reply = SoapMessage.fault(fault);
			}
			send(exchange, 200, "text/xml;charset=utf-8", reply);
		} catch (RuntimeException e) {
			send(exchange, 500, "text/xml;charset=utf-8",
					SoapMessage.fault(new SoapFault("Server", "500", e.toString())));
		} finally {
			exchange.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
