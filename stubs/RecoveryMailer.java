/*
 * Stand-in for the password-recovery mailer at the vendor's address, which can't be reached from
 * here. Run it with `java stubs/RecoveryMailer.java PORT [OUTBOX]`: it listens on 127.0.0.1:PORT
 * for the form post that MHttpGet.post sends (fields e, the address, and p, the password), writes
 * the recovery message to the outbox file (default recovery-outbox.txt) and to its output, and
 * answers that it was sent. A post without e or p gets an error.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RecoveryMailer {
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		String outbox = args.length > 1 ? args[1] : "recovery-outbox.txt";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> handle(exchange, outbox));
		server.start();
		System.out.println("Recovery mailer on http://127.0.0.1:" + port + "/, outbox " + outbox);
	}

	private static synchronized void handle(HttpExchange exchange, String outbox) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String email = form.get("e"), password = form.get("p");
		int status = 200;
		String answer;
		if (!"POST".equals(exchange.getRequestMethod()) || email == null || email.isEmpty() || password == null) {
			status = 400;
			answer = "error: a POST with fields e and p is needed";
		} else {
			String message = "To: " + email + "\nSubject: Your password\n\nYour password is: " + password + "\n\n";
			try (Writer out = new FileWriter(outbox, StandardCharsets.UTF_8, true)) {
				out.write(message);
			}
			System.out.print(message);
			answer = "sent";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
