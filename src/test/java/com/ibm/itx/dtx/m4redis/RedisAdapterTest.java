/*
 * Runs maps that use the Redis adapter against a redis-server process started for each test on a
 * free loopback port, and checks the results through the test's own Jedis connection. Target maps
 * send msg.txt's text by setting a key or publishing to a channel. Source maps read a key's value
 * or wait for a published message, then write it to out.txt. The fields server, port and jedis are
 * shared: target and source read port when they are called, and stop destroys only the last server
 * started.
 */
package com.ibm.itx.dtx.m4redis;

import static com.ibm.itx.Maps.assertEnds;
import static com.ibm.itx.Maps.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.itx.dtx.m4redis.tests.TestRedisListenerMap;
import com.ibm.itx.dtx.m4redis.tests.TestRedisMap;
import com.ibm.websphere.dtx.dtxpi.MMap;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/** Runs Redis maps against redis-server processes that the test starts on free loopback ports. */
class RedisAdapterTest {

	@TempDir
	Path dir;
	private Process server;
	private int port;
	private Jedis jedis;

	/** Starts a redis-server, requiring password when it is not null; returns its port. */
	private int startServer(String password) throws Exception {
		int free;
		// Binding to port 0 lets the OS pick a free port, and the port is released before
		// redis-server binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			free = socket.getLocalPort();
		}
		// --save "" and --appendonly no keep the server from writing data files, and an empty
		// --requirepass leaves it without a password.
		server = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", "" + free, "--save", "",
				"--appendonly", "no", "--requirepass", password == null ? "" : password).start();
		// Polls up to 100 times, 100 ms apart, which is about 10 s, until a connection succeeds.
		for (int wait = 0; wait < 100; wait++) {
			try (Jedis probe = new Jedis("127.0.0.1", free)) {
				probe.connect();
				return free;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("redis-server did not start");
	}

	@BeforeEach
	void start() throws Exception {
		port = startServer(null);
		jedis = new Jedis("127.0.0.1", port);
		// This is the text every target map sends.
		Files.writeString(dir.resolve("msg.txt"), "order 42");
	}

	@AfterEach
	void stop() {
		jedis.close();
		server.destroy();
	}

	/** Waits until the test's own connection is the server's only client, as after a map ends. */
	private void assertOnlyThisClientIsLeft() throws Exception {
		// CLIENT LIST prints one line per connection. Polling for up to 5 s gives the adapter's
		// connection time to close before the check that only jedis remains.
		for (int wait = 0; wait < 50 && jedis.clientList().lines().count() > 1; wait++)
			Thread.sleep(100);
		assertEquals(1, jedis.clientList().lines().count());
	}

	private String[] target(String options) {
		return new String[] { "input.file=msg.txt", "output.adapter=com.ibm.itx.dtx.m4redis",
				"output.command=-H 127.0.0.1 -P " + port + " " + options };
	}

	/**
	 * Source cards use the long -HOST and -PORT forms; context is 14 in the get test and 15 in the
	 * listen test.
	 */
	private String[] source(String options, int context) {
		return new String[] { "input.adapter=com.ibm.itx.dtx.m4redis", "input.context=" + context,
				"input.command=-HOST 127.0.0.1 -PORT " + port + " " + options, "output.file=out.txt" };
	}

	@Test
	void commitSetsTheKeyOrPublishesToTheChannel() throws Exception {
		Files.write(dir.resolve("set.mmc"), String.join("\n", target("-KEY order")).getBytes());
		TestRedisMap.main(new String[] { dir.resolve("set.mmc").toString() });
		assertEquals("order 42", jedis.get("order"));
		assertOnlyThisClientIsLeft();

		CompletableFuture<String> published = new CompletableFuture<>();
		JedisPubSub subscriber = new JedisPubSub() {
			@Override
			public void onMessage(String channel, String message) {
				published.complete(message);
				unsubscribe();
			}
		};
		// subscribe blocks, so it runs on its own thread and connection; onMessage unsubscribes,
		// which ends that thread after one message.
		new Thread(() -> new Jedis("127.0.0.1", port).subscribe(subscriber, "orders")).start();
		// Redis does not keep messages for later subscribers, so the map is run only once the
		// server counts a subscriber on "orders".
		while (jedis.pubsubNumSub("orders").get("orders").equals("0"))
			Thread.sleep(50);
		// When both a key and a channel are given, the message is published and key "other" stays
		// unset.
		assertEnds(run(dir, target("-k other -channel orders")), 0, "Map completed successfully");
		assertEquals("order 42", published.get(10, TimeUnit.SECONDS));
		assertNull(jedis.get("other"));
	}

	@Test
	void rollbackWritesNothing() throws Exception {
		String[] map = target("-KEY order");
		// The first element now uses the test adapter whose commit throws -7. The map must end
		// with that error and leave the key unset.
		map[0] = "input.adapter=com.ibm.itx.failcommit\ninput.file=msg.txt";
		assertEnds(run(dir, map), -7, "Commit failed");
		assertNull(jedis.get("order"));
	}

	@Test
	void getGivesTheKeysValue() throws Exception {
		jedis.set("order", "order 7");
		assertEnds(run(dir, source("-K order", 14)), 0, "Map completed successfully");
		assertEquals("order 7", Files.readString(dir.resolve("out.txt")));
		// A key that does not exist ends the map with -2.
		assertEnds(run(dir, source("-K nothing", 14)), -2, "ERROR: Failed to access Key");
	}

	@Test
	void listenHandsEachPublishedMessageToTheMap() throws Exception {
		// The listening map blocks until a message arrives, so it runs asynchronously; the pattern
		// ord* matches orders.
		CompletableFuture<MMap> map = CompletableFuture.supplyAsync(() -> {
			try {
				return run(dir, source("-C ord*", 15));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Publishes every 100 ms until the map ends, because a message sent before the adapter
		// subscribes is lost.
		for (int wait = 0; wait < 100 && !map.isDone(); wait++) {
			jedis.publish("orders", "listened");
			Thread.sleep(100);
		}
		assertEnds(map.get(10, TimeUnit.SECONDS), 0, "Map completed successfully");
		assertEquals("listened", Files.readString(dir.resolve("out.txt")));
		assertOnlyThisClientIsLeft();
	}

	@Test
	void mapsEndWithTheAdaptersErrors() throws Exception {
		// A command with neither a key nor a channel gives -3.
		assertEnds(run(dir, target("")), -3, "ERROR: Key or a channel value must be specified");
		server.destroy();
		// waitFor ensures the server has exited before the next map tries to connect.
		server.waitFor();
		MMap noServer = run(dir, target("-K order"));
		assertEquals(-2, noServer.getIntegerProperty(0, 0));
		assertTrue(noServer.getTextProperty(1, 0).contains("Could not get a resource"), noServer.getTextProperty(1, 0));

		// Restarting the server with a password reassigns port, so target builds the new address;
		// without -PW the map gets -2.
		port = startServer("secret");
		assertEnds(run(dir, target("-K order -PW secret")), 0, "Map completed successfully");
		assertEquals(-2, run(dir, target("-K order")).getIntegerProperty(0, 0));
	}

	@Test
	void testRedisListenerMapSubscribesAtTheGivenServer() throws Exception {
		server.destroy();
		port = startServer("secret");
		// Runs TestRedisListenerMap in its own JVM with the test's classpath, passing the host,
		// port and password as arguments.
		Process listener = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), TestRedisListenerMap.class.getName(), "127.0.0.1", "" + port,
				"secret").start();
		try (Jedis client = new Jedis("127.0.0.1", port)) {
			client.auth("secret");
			long patterns = 0;
			for (int wait = 0; wait < 100 && patterns == 0; wait++) {
				Thread.sleep(100);
				// pubsubNumPat counts the server's pattern subscriptions, and one must appear
				// within about 10 s once the listener subscribes.
				patterns = client.pubsubNumPat();
			}
			assertEquals(1, patterns);
			assertTrue(listener.isAlive());
		} finally {
			// The listener is still running at this point, so it is stopped forcibly.
			listener.destroyForcibly();
		}
	}

	@Test
	void commandLineDefaults() throws Exception {
		M4RedisCommandLineParser parser = new M4RedisCommandLineParser("m4redis.mtr");
		parser.parseCommandLine("-Channel \"a b\"", 0, null);
		// Without -H or -P, the parser falls back to localhost and 6379; -Channel shows that
		// option names are case-insensitive, and the quotes are removed.
		assertEquals("localhost", parser.hostName);
		assertEquals(6379, parser.port);
		assertEquals("a b", parser.channel);
	}
}
