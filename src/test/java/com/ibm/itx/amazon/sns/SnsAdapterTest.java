/*
 * Runs SNS output maps, both through TestSNSMap and through Maps.run, against an HTTP server that
 * SnsServer starts for each test, then reads what that server stored as files under the topics
 * folder. Each test gets a fresh temporary folder holding msg.txt as map input, and every command
 * ends with an -EP option that points the adapter at that server. The tests cover a commit, a
 * rollback, option errors and the unsupported input uses of the adapter.
 */
package com.ibm.itx.amazon.sns;

import static com.ibm.itx.Maps.assertEnds;
import static com.ibm.itx.Maps.printed;
import static com.ibm.itx.Maps.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.ibm.wtx.sns.tests.TestSNSMap;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.SnsServer;

class SnsAdapterTest {

	@TempDir
	Path dir;
	private HttpServer server;
	private String endpoint;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which the next line reads back for the -EP
		// option.
		server = SnsServer.start(0, dir.resolve("topics").toFile());
		// The leading space is needed because this text is appended directly after the command
		// options.
		endpoint = " -EP http://127.0.0.1:" + server.getAddress().getPort();
		Files.writeString(dir.resolve("msg.txt"), "order 42\n");
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	private String[] map(String command) {
		return new String[] { "input.file=msg.txt", "output.adapter=com.ibm.itx.amazon.sns",
				"output.command=" + command + endpoint };
	}

	private String testSnsMap(String command) throws Exception {
		Files.write(dir.resolve("sns.mmc"), String.join("\n", map(command)).getBytes());
		return printed(TestSNSMap::main, dir.resolve("sns.mmc").toString());
	}

	@Test
	void commitPublishesTheDataToATopicItCreates() throws Exception {
		// TestSNSMap prints nothing for a successful map, so the empty string means success, and
		// the single file under topics/orders holds the published data.
		assertEquals("", testSnsMap("-AK key -SK secret -TN orders"));
		File[] messages = dir.resolve("topics/orders").toFile().listFiles();
		assertEquals(1, messages.length);
		assertEquals("order 42\n", Files.readString(messages[0].toPath()));

		// The lowercase long options name the same keys and topic, so a second message file
		// appears in the same folder.
		testSnsMap("-ak key -sk secret -topic orders");
		assertEquals(2, dir.resolve("topics/orders").toFile().listFiles().length);
	}

	@Test
	void rollbackPublishesNothing() throws Exception {
		String[] map = map("-AK key -SK secret -TN orders");
		// The failcommit input adapter replaces the plain file input, so the map ends with code -7
		// before anything is published.
		map[0] = "input.adapter=com.ibm.itx.failcommit\ninput.file=msg.txt";
		assertEnds(run(dir, map), -7, "Commit failed");
		assertEquals(0, dir.resolve("topics/orders").toFile().listFiles().length);
	}

	@Test
	void mapsEndWithTheAdaptersErrors() throws Exception {
		assertEquals("Map status: Topic name must be specified (-8)\n", testSnsMap("-AK key -SK secret"));
		// The second check expects no credentials to be found, so it is skipped when a credentials
		// file exists in the user's home folder.
		assumeFalse(new File(System.getProperty("user.home"), ".aws/credentials").exists());
		assertEquals("Map status: profile file cannot be null (-2)\n", testSnsMap("-TN orders"));
	}

	@Test
	void getAndListenAreNotSupported() throws Exception {
		// With context 14 the map ends with code -20 from get; with context 15 it ends with code
		// -20 and a listening error.
		String[] source = { "input.adapter=com.ibm.itx.amazon.sns", "input.command=-AK k -SK s -TN t" + endpoint,
				"output.file=out.txt", "input.context=14" };
		assertEnds(run(dir, source), -20, "get returned -20");
		source[3] = "input.context=15";
		assertEnds(run(dir, source), -20, "The adapter does not support listening");
	}
}
