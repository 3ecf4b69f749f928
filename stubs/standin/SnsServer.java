/*
 * Stand-in for the SNS service (not SNS itself): a small server on a loopback port that answers
 * the AWS query protocol for the two actions the SNS adapter calls. CreateTopic gives the same
 * topic ARN for the same name; Publish to a known ARN stores the message in a file named by its
 * MessageId, in a folder per topic, and answers that MessageId; an unknown ARN gets NotFound.
 *
 * Start: java -cp "target/classes:target/lib/*" standin.SnsServer PORT FOLDER
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class SnsServer {

	private static final String ARN_PREFIX = "arn:aws:sns:us-east-1:000000000000:";
	private static final String NAMESPACE = "http://sns.amazonaws.com/doc/2010-03-31/";

	private SnsServer() {
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("SNS stand-in listening on 127.0.0.1:" + args[0]);
	}

	/** Starts the server on the loopback port (0 for a free one), keeping topics under folder. */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange, folder);
			} catch (Exception e) {
				reply(exchange, 500, error("Receiver", "InternalError", String.valueOf(e)));
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, File folder) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		String action = String.valueOf(form.get("Action"));
		if (action.equals("CreateTopic")) {
			String name = form.get("Name");
			new File(folder, name).mkdirs();
			reply(exchange, 200, result(action, "<TopicArn>" + ARN_PREFIX + name + "</TopicArn>"));
		} else if (action.equals("Publish")) {
			String arn = String.valueOf(form.get("TopicArn"));
			File topic = new File(folder, arn.substring(arn.lastIndexOf(':') + 1));
			if (!arn.startsWith(ARN_PREFIX) || !topic.isDirectory()) {
				reply(exchange, 404, error("Sender", "NotFound", "Topic does not exist"));
				return;
			}
			String messageId = UUID.randomUUID().toString();
			Files.write(new File(topic, messageId).toPath(), form.get("Message").getBytes(StandardCharsets.UTF_8));
			reply(exchange, 200, result(action, "<MessageId>" + messageId + "</MessageId>"));
		} else {
			reply(exchange, 400, error("Sender", "InvalidAction", "Unsupported action " + action));
		}
	}

	private static String result(String action, String content) {
		return "<" + action + "Response xmlns=\"" + NAMESPACE + "\"><" + action + "Result>" + content + "</" + action
				+ "Result><ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></"
				+ action + "Response>";
	}

	private static String error(String type, String code, String message) {
		return "<ErrorResponse xmlns=\"" + NAMESPACE + "\"><Error><Type>" + type + "</Type><Code>" + code
				+ "</Code><Message>" + message + "</Message></Error><RequestId>" + UUID.randomUUID()
				+ "</RequestId></ErrorResponse>";
	}

	private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
