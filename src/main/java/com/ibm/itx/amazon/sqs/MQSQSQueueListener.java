package com.ibm.itx.amazon.sqs;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class runs a single thread that receives messages
 * and deletes them from the queue unless they are to be preserved
 *
 * @see SQSConnector
 * @see MConnectionImpl
 */
public class MQSQSQueueListener extends Thread{	
	
	private AtomicBoolean stop;

	/**
	 * Reference to the thread MConnection
	 */
	private MConnectionImpl iConnection = null;

	/**
	 * Constructor
	 * @param aConnection MConnectionImpl to be set using connect()
	 * @see SQSConnector
	 */
	public MQSQSQueueListener(MConnectionImpl aConnection, AtomicBoolean stop) {		
		this.iConnection = aConnection;
		this.stop = stop;
	}

	@Override
	public void run() {
		try {
			// The stop flag is read only here, between receiveMessage calls.
			while (!stop.get()) {
				receiveMessage();
				// listen is in seconds, e.g. 5 sleeps 5000 ms; 0 polls without a pause.
				sleep(TimeUnit.SECONDS.toMillis(iConnection.listen));
			}
		} catch (AmazonClientException ace) {
			// An AmazonClientException ends the thread; nothing here restarts it.
			ace.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}//end run()
	
	/**
	 * Receives one batch of messages from SQS, unless the thread is interrupted
	 * @throws AmazonServiceException
	 */
	public void receiveMessage() throws AmazonServiceException{
		// Built anew for each poll.
		ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest()
				.withAttributeNames("All").withMessageAttributeNames("All");
		receiveMessageRequest.setQueueUrl(iConnection.getSQSConnector().getQueueUrl());
		//If not set then queue setting kept.
		if (iConnection.visibilityTimeout != null) {
			receiveMessageRequest.setVisibilityTimeout(iConnection.visibilityTimeout);
		}

		receiveMessageRequest.setMaxNumberOfMessages(iConnection.numberOfMessages);
		// One poll a call; run() pauses between polls and checks the stop flag.
		if (!this.isInterrupted()) {

			Future<ReceiveMessageResult> futureMessages = iConnection.getSQSConnector().getMessagetAsync()
					.receiveMessageAsync(receiveMessageRequest);
			try {
				// get() blocks until the asynchronous receive completes.
				List<Message> receivedMessages = futureMessages.get().getMessages();

				for (Message m : receivedMessages) {						
					try {
						//Put received message to the collection
						iConnection.ad.addEvent(m);
						
					} catch (Exception e) {
						futureMessages.cancel(true);
						return;
					}
					
					// The delete runs only after the message is handed to the adapter, so a
					// message leaves the queue only once it is in the event list.
					if (!iConnection.preserveMessages) {
						iConnection.getSQSConnector().getMessagetAsync()
								.deleteMessage(new DeleteMessageRequest(iConnection.getSQSConnector().getQueueUrl(),
										m.getReceiptHandle()));
					}

				} // for
			} catch (InterruptedException ie) {
				futureMessages.cancel(true);
				return;
			} catch (Exception ie) {
				// Other failures are printed and polling continues after the pause.
				System.out.println(ie.getMessage());
			}

		} // if
	}

}
