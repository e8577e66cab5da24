/*
 * Stand-in (stub) for the licence server that GMIDlet.checkLicenseAndStart asks over HTTP
 * (the JAD's MRC-URL + "&subNo=" + CarrierDeviceId). It always refuses: every request gets the
 * answer "invalid". It runs on the desktop side, never in the MIDlet jar, and listens on
 * 127.0.0.1 only.
 *   java -cp target/racing-stubs.jar LicenseServer [port]     (port 18080 if none is given)
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class LicenseServer implements HttpHandler {

	public static final String ANSWER = "invalid";

	/** The request URIs received, oldest first. */
	public final Vector requests = new Vector();

	private final HttpServer server;

	public LicenseServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void handle(HttpExchange exchange) throws IOException {
		requests.addElement(exchange.getRequestURI().toString());
		byte[] body = ANSWER.getBytes("US-ASCII");
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The port it listens on (a free one when it was made with port 0). */
	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		new LicenseServer(port);
		System.out.println("Licence stand-in on http://127.0.0.1:" + port + "/ answers " + ANSWER);
	}
}
