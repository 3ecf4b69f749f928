/*
 * Drives the SQS adapter through maps that are run by Maps.run or TestSQSMap, and checks the
 * queues directly through an AWS SDK client that points at the same ElasticMQ server. The server
 * and the client are started once and shared by all tests. Each test gets its own queue, named
 * from a static counter, so messages left by one test never reach another. The helpers build map
 * lines for sending, with SQS as the output adapter, and for receiving, with SQS as the input
 * adapter and a context number: 14 for a single receive and 15 for listening. Some tests call
 * MAdapterImpl, MConnectionImpl and the command-line parser directly.
 */
package com.ibm.itx.amazon.sqs;

import static com.ibm.itx.Maps.assertEnds;
import static com.ibm.itx.Maps.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.http.IdleConnectionReaper;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.ibm.itx.amazon.sqs.tests.TestSQSMap;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.elasticmq.NodeAddress;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs SQS maps against an ElasticMQ server that the test starts on a free loopback port. */
class SqsAdapterTest {

	private static SQSRestServer server;
	private static String endpoint;
	private static AmazonSQS sqs;
	private static int queues;

	@TempDir
	Path dir;
	private String queue;
	private String queueUrl;

	@BeforeAll
	static void startElasticMQ() throws Exception {
		int port;
		// The socket only finds a free port; it is closed before ElasticMQ binds that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = SQSRestServerBuilder.withInterface("127.0.0.1").withPort(port)
				.withServerAddress(new NodeAddress("http", "127.0.0.1", port, "")).start();
		server.waitUntilStarted();
		endpoint = "http://127.0.0.1:" + port;
		// The static key and secret match the -AK and -SK values that the maps pass.
		sqs = AmazonSQSClientBuilder.standard().withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1"))
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("key", "secret"))).build();
	}

	@AfterAll
	static void stopElasticMQ() {
		sqs.shutdown();
		server.stopAndWait();
	}

	@BeforeEach
	void createQueue() throws Exception {
		// The pre-increment names the queues queue1, queue2 and so on, one per test.
		queue = "queue" + ++queues;
		queueUrl = sqs.createQueue(queue).getQueueUrl();
		Files.writeString(dir.resolve("msg.txt"), "order 42\n");
	}

	private List<String> bodies() {
		// A visibility timeout of 0 leaves the returned messages visible, so checking the queue
		// does not hide messages from later receives; at most 10 come back per call.
		return sqs.receiveMessage(new ReceiveMessageRequest(queueUrl).withMaxNumberOfMessages(10).withVisibilityTimeout(0))
				.getMessages().stream().map(Message::getBody).collect(Collectors.toList());
	}

	/** The adapter deletes a received message without waiting for it; counting does not receive it. */
	private void assertQueueEmpties() throws Exception {
		// The approximate counts can lag behind a delete, so they are polled up to 50 times at 100
		// ms, about five seconds; if they never reach zero, the final assertion shows the leftover
		// bodies.
		for (int wait = 0; wait < 50; wait++) {
			Map<String, String> counts = sqs.getQueueAttributes(queueUrl,
					List.of("ApproximateNumberOfMessages", "ApproximateNumberOfMessagesNotVisible")).getAttributes();
			if (counts.values().stream().allMatch("0"::equals))
				return;
			Thread.sleep(100);
		}
		assertEquals(List.of(), bodies());
	}

	private String[] send(String options) {
		return new String[] { "input.file=msg.txt", "output.adapter=com.ibm.itx.amazon.sqs",
				"output.command=-AK key -SK secret -EP " + endpoint + " " + options };
	}

	private String[] receive(String options, int context) {
		return new String[] { "input.adapter=com.ibm.itx.amazon.sqs", "input.context=" + context,
				"input.command=-AK key -SK secret -EP " + endpoint + " " + options, "output.file=out.txt" };
	}

	@Test
	void sendByQueueNameAndByQueueUrl() throws Exception {
		Files.write(dir.resolve("send.mmc"), String.join("\n", send("-QN " + queue)).getBytes());
		TestSQSMap.main(new String[] { dir.resolve("send.mmc").toString() });
		assertEnds(run(dir, send("-queueurl " + queueUrl)), 0, "Map completed successfully");
		assertEquals(List.of("order 42\n", "order 42\n"), bodies());
	}

	@Test
	void rollbackSendsNothing() throws Exception {
		String[] map = send("-QN " + queue);
		map[0] = "input.adapter=com.ibm.itx.failcommit\ninput.file=msg.txt";
		assertEnds(run(dir, map), -7, "Commit failed");
		assertEquals(List.of(), bodies());
	}

	@Test
	void receiveTakesTheFirstMessageOffTheQueueUnlessPreserved() throws Exception {
		sqs.sendMessage(queueUrl, "first");
		// Equal counts of registered connection managers before and after the run mean the
		// adapter's SDK client was shut down when the map ended.
		int clients = IdleConnectionReaper.getRegisteredConnectionManagers().size();
		// -PM keeps the message on the queue and -VT 0 makes it visible again at once, so the next
		// run receives the same message.
		assertEnds(run(dir, receive("-PM -VT 0 -QN " + queue, 14)), 0, "Map completed successfully");
		assertEquals(clients, IdleConnectionReaper.getRegisteredConnectionManagers().size());
		assertEquals("first", Files.readString(dir.resolve("out.txt")));
		// Without -PM this receive removes the message, so the queue must empty and a third
		// receive finds nothing.
		assertEnds(run(dir, receive("-VT 0 -QU " + queueUrl, 14)), 0, "Map completed successfully");
		assertEquals("first", Files.readString(dir.resolve("out.txt")));
		assertQueueEmpties();

		// A receive from the empty queue ends the map with code -2.
		assertEnds(run(dir, receive("-QN " + queue, 14)), -2, "ERROR: Failed marshalling java object");
	}

	@Test
	void aMapReceivesFromAQueueAndSendsToItOnConnectionsOfTheirOwn() throws Exception {
		sqs.sendMessage(queueUrl, "first");
		String[] map = receive("-VT 0 -QN " + queue, 14);
		// The output file line is replaced by an SQS output on the same queue; the message
		// received is deleted and then sent again, so only "first" remains.
		map[3] = "output.adapter=com.ibm.itx.amazon.sqs\n" + send("-QN " + queue)[2];
		assertEnds(run(dir, map), 0, "Map completed successfully");
		assertEquals(List.of("first"), bodies());

		MAdapterImpl other = new MAdapterImpl(null, 0);
		other.queueName = "other";
		MConnectionImpl connection = new MConnectionImpl(0);
		connection.ad = new MAdapterImpl(null, 0);
		connection.ad.queueName = queue;
		// Adapters with different queue names give -2 here, so the two sides of such a map do not
		// share one connection.
		assertEquals(-2, other.compareConnection(connection));
	}

	@Test
	void aCommitSendsOnlyWhatItsOwnTransactionPut() throws Exception {
		MAdapterImpl adapter = new MAdapterImpl(null, 0);
		adapter.accessKey = "key";
		adapter.secretKey = "secret";
		adapter.queueName = queue;
		adapter.endpoint = endpoint;
		MConnectionImpl connection = new MConnectionImpl(0);
		connection.connect(adapter);
		// The data is put before endTransaction is called with 1, and the test expects the later
		// call with 0 to send none of it.
		adapter.getInputStream().write("rolled back".getBytes());
		adapter.put(connection);
		adapter.endTransaction(connection, 1);
		adapter.endTransaction(connection, 0);
		connection.disconnect();
		assertEquals(List.of(), bodies());
	}

	@Test
	void theListenerPollsOncePerListenPause() throws Exception {
		sqs.sendMessage(queueUrl, "kept");
		assertEnds(run(dir, receive("-PM -VT 0 -LI 5 -QN " + queue, 15)), 0, "Map completed successfully");
		// This receive counts as one receive, so a count of "2" means the listening map received
		// the kept message exactly once.
		Message kept = sqs.receiveMessage(new ReceiveMessageRequest(queueUrl).withAttributeNames("ApproximateReceiveCount"))
				.getMessages().get(0);
		assertEquals("2", kept.getAttributes().get("ApproximateReceiveCount"));
	}

	@Test
	void listenHandsTheMessageBodyToTheMapAndTheRunEnds() throws Exception {
		Files.write(dir.resolve("listen.mmc"), String.join("\n", receive("-LI 1 -QN " + queue, 15)).getBytes());
		// A separate JVM with the same classpath runs the listening map, so it can be killed if it
		// never ends; its output goes to run.log.
		Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), TestSQSMap.class.getName(), dir.resolve("listen.mmc").toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("run.log").toFile()).start();
		// The pause gives the listener time to start before the message is sent.
		Thread.sleep(3000);
		sqs.sendMessage(queueUrl, "listened");
		boolean ended = run.waitFor(60, TimeUnit.SECONDS);
		// The process is killed in every case, so that it cannot outlive the test even after the
		// wait times out.
		run.destroyForcibly();
		assertTrue(ended, "the run did not end");
		assertEquals("listened", Files.readString(dir.resolve("out.txt")));
		// Without -PM the listened message is removed from the queue.
		assertEquals(List.of(), bodies());
	}

	@Test
	void mapsEndWithTheAdaptersErrors() throws Exception {
		// An empty option list gives code -8 with the message that a queue name or URL is
		// required.
		assertEnds(run(dir, send("")), -8, "Queue name or Queue URL must be specified");
		String message = run(dir, receive("-QN nosuchqueue", 14)).getTextProperty(1, 0);
		assertTrue(message.contains("QueueDoesNotExist"), message);
		assertEquals(-2, run(dir, send("-QN nosuchqueue")).getIntegerProperty(0, 0));
		// None of the failing maps wrote out.txt.
		assertTrue(!new File(dir.toFile(), "out.txt").exists());
	}

	@Test
	void commandLineAndRegionRules() throws Exception {
		// An empty command line leaves the defaults: region 0, visibility timeout 30, one message
		// and listen 1.
		M4SQSCommandLineParser parser = new M4SQSCommandLineParser("m4jsqs.mtr");
		parser.parseCommandLine("", 0, null);
		assertEquals(0, parser.region);
		assertEquals(30, parser.visibilityTimeout);
		assertEquals(1, parser.numberOfMessages);
		assertEquals(1, parser.listen);
		// -PRESERVE and the lowercase -nm are accepted, and region index 2 maps to US_WEST_2, 0 to
		// US_EAST_1 and 9 to CN_NORTH_1.
		parser.parseCommandLine("-PRESERVE -nm 5 -R 2", 0, null);
		assertTrue(parser.preserveMessages);
		assertEquals(5, parser.numberOfMessages);
		assertEquals(Regions.US_WEST_2, MQSQSRegions.getRegion(parser.region));
		assertEquals(Regions.US_EAST_1, MQSQSRegions.getRegion(0));
		assertEquals(Regions.CN_NORTH_1, MQSQSRegions.getRegion(9));
	}
}
