// Stand-in for the operator's subscription service, a billing server that is not rebuilt here.
// An HTTP server on 127.0.0.1 that answers the game's monthly subscription request with one
// character: N, not subscribed. Only a test's own call, new SubscriptionService(true), makes it
// answer Y. It points the JVM's proxy settings (http.proxyHost, http.proxyPort) at itself, so the
// request for the game's fixed address reaches this machine and no other.
// main starts it and hands its arguments to MicroEmulator's window; closing the window ends both.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class SubscriptionService implements HttpHandler {
	private final HttpServer server;
	private final byte[] answer;

	public SubscriptionService(boolean subscribed) throws IOException {
		this.answer = (subscribed ? "Y" : "N").getBytes("US-ASCII");
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/nwm/nmgz/web/monthlysub.jsp", this);
		this.server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(this.server.getAddress().getPort()));
	}

	public void handle(HttpExchange exchange) throws IOException {
		exchange.sendResponseHeaders(200, this.answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(this.answer);
		out.close();
	}

	public void stop() {
		this.server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new SubscriptionService(false);
		org.microemu.app.Main.main(args);
	}
}
