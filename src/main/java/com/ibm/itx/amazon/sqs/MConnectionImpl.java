package com.ibm.itx.amazon.sqs;

import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.ibm.websphere.dtx.dtxpi.MAdapter;
import com.ibm.websphere.dtx.dtxpi.MBase;
import com.ibm.websphere.dtx.dtxpi.MConnection;
import com.ibm.websphere.dtx.dtxpi.MTrace;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The <b> Connection </b> instance is used for connecting to a SQS queue.
 */
public class MConnectionImpl extends MConnection {
	
	/**
	 * MAdapterImpl object which hosts this MConnectionImpl
	 */
	protected MAdapterImpl ad;

	/** 
	 * Amazon SQS queue connector
	 */
	protected SQSConnector iSQSConnector = null;
	
	/** 
	 * Trace object
	 */
	private MTrace trace;
	
	/** 
	 * Listening flag
	 */
	private boolean listening;
	
	/** 
	 * Message direction
	 */
	protected int direction;
	
	/**
	 * Listening thread (as long as the connection listen too)
	 */
	protected MQSQSQueueListener iConsumer = null;
	
	/**
	 * Shared with the listener thread. disconnect sets it and nothing in this class clears it, so
	 * a listener started later on this object exits at once.
	 */
	protected AtomicBoolean stop = new AtomicBoolean(false);

	/** The duration (in seconds) that the received messages are hidden from subsequent retrieve requests after being retrieved by a ReceiveMessage request. */
	protected Integer visibilityTimeout;
	/** Maximum number of messages to receive per request. */
	protected Integer numberOfMessages;
	/** if true not deleting message from queue (when message processed successfully) */
	protected boolean preserveMessages;
	/** listen interval in seconds. the listener sleeps for such period */
	protected long listen;

	/**
	 * Sole constructor
	 * 
	 * @param lReserved
	 *            Reserved parameter.
	 * @throws Exception
	 */
	public MConnectionImpl(long lReserved) throws Exception {
		// REQUIRED. Call super class constructor.
		super(lReserved);
	}

	/**
	 * Connects to Amazon SQS through SQSConnector and, when listening,
	 * starts the listener thread.
	 * 
	 * @param a
	 *            Adapter
	 * 
	 * @throws Exception
	 */
	public void connect(MAdapter a) throws Exception {
		
		// Settings are copied once at connect; later changes on the adapter do not reach this
		// connection except through ad.
		ad = (MAdapterImpl) a;
		trace = ad.getTrace();
		this.listening = ad.isListening();
		this.visibilityTimeout = ad.visibilityTimeout;
		this.numberOfMessages = ad.numberOfMessages;
		this.preserveMessages = ad.preserveMessages;
		this.listen = ad.listen;
		this.direction = ad.direction;
		
		if (listening) {

			iSQSConnector = new SQSConnector(ad, this.direction);
			iSQSConnector.connect();
			
			// Started only after connect(), since the thread immediately uses the connector's
			// queue URL and async client.
			iConsumer = new MQSQSQueueListener(this, stop);
			iConsumer.start();
			
		} else {

			iSQSConnector = new SQSConnector(ad, this.direction);
			iSQSConnector.connect();

		}

	}// connect()

	/**
	 * Stops the listener, releases the connection to the queue and closes
	 * the trace.
	 * 
	 * @throws Exception
	 */
	public void disconnect() throws Exception {
		
		if (iSQSConnector != null) {

			// The listener reads this flag in run() between receive rounds.
			stop.set(true);
			//Destroy the connection
			iSQSConnector.disconnect();

		}
		// This is the adapter's own trace object, so closing it here also closes the adapter's
		// trace.
		if (trace != null) {
			trace.close();
			trace.finalize();
		}

	}// disconnect()

	public void onNotify(int iID, int iParam, MBase param) throws Exception {

	}

	public SendMessageResult sendMessage(byte[] iData) {
		
		if (iSQSConnector != null) {

			// The payload bytes are decoded as UTF-8. Returns null when no connector exists.
			return iSQSConnector.sendMessage(new String(iData, StandardCharsets.UTF_8));

		}else {
			return null;
		}
	}

	public List<Message> recieveMessages() {
		
		if (iSQSConnector != null) {

			// Uses the settings copied at connect. Returns null when no connector exists.
			return iSQSConnector.receiveMessages(visibilityTimeout, preserveMessages, numberOfMessages);

		} else {
			return null;
		}
		
	}

	protected SQSConnector getSQSConnector() {
		return iSQSConnector;
	}

}
