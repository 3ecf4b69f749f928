/*
 * Wraps one Amazon SQS queue for an adapter. connect() takes the credentials, region, endpoint and
 * queue from the adapter, builds either an asynchronous client (receive and listen directions) or
 * a synchronous one, and resolves the queue URL. sendMessage posts through the synchronous client.
 * receiveMessages pulls a batch through the asynchronous client, hands each message to the adapter
 * and can delete it. The two client fields and the queue URL are shared state set by connect, and
 * disconnect clears only the clients, so connect must run before any send or receive.
 */
package com.ibm.itx.amazon.sqs;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.AmazonSQSAsyncClient;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.GetQueueUrlRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SQSConnector {
  private AmazonSQSClient           msgQueue;
  private AmazonSQSAsync            msgQueueAsync;
  private MAdapterImpl              adapter;
  private String                    queueUrl;
  /**
   * Compared against M4SQSConstants in connect to pick which client is built, so on a fresh
   * connector only that client is non-null after connecting.
   */
  private int                       direction;

  public SQSConnector(MAdapterImpl ad, int direction) {
    adapter = ad;
    this.direction = direction;
  }

  public void connect() throws M4SQSStoreException {
    try {
      // Use the given access key and secret key, otherwise the default profile
      AWSCredentials awsCredentials;

      // Both keys must be non-null to be used; if either is missing the default profile is read,
      // and any failure reading it ends up in the catch below.
      if (adapter.accessKey != null && adapter.secretKey != null)
      {
          awsCredentials = new BasicAWSCredentials(adapter.accessKey, adapter.secretKey);
      }
      else
      {
          awsCredentials = new ProfileCredentialsProvider().getCredentials();
      }

      // directions 1 and 2 use the asynchronous client
      if ((direction == M4SQSConstants.DIRECTION_RECIEVE) 
          || (direction == M4SQSConstants.DIRECTION_LISTEN)) 
      {
        msgQueueAsync = new AmazonSQSAsyncClient(awsCredentials);
        // The adapter's region string is mapped through MQSQSRegions before the lookup, and a
        // configured endpoint set afterwards overrides the regional one.
        msgQueueAsync.setRegion(Region.getRegion(MQSQSRegions.getRegion(adapter.region)));
        if (adapter.endpoint != null)
          msgQueueAsync.setEndpoint(adapter.endpoint);
        // A queue name takes precedence over a queue URL: the name is resolved by a GetQueueUrl
        // call to the service, while a given URL is stored unchecked.
        if (adapter.queueName != null){
          GetQueueUrlRequest queueUrlRequest = new GetQueueUrlRequest(adapter.queueName);
          setQueueUrl(msgQueueAsync.getQueueUrl(queueUrlRequest).getQueueUrl());
        }
        else if (adapter.queueUrl != null)
          setQueueUrl(adapter.queueUrl);
        else
        {
          throw new M4SQSStoreException(M4SQSConstants.UNKNOWN, "A queue name or queue URL must be specified to make a connection.");
        }
      }
      else {
        msgQueue = new AmazonSQSClient(awsCredentials);
        msgQueue.setRegion(Region.getRegion(MQSQSRegions.getRegion(adapter.region)));
        if (adapter.endpoint != null)
          msgQueue.setEndpoint(adapter.endpoint);
        if (adapter.queueName != null)
        {
          GetQueueUrlRequest queueUrlRequest = new GetQueueUrlRequest(adapter.queueName);
          setQueueUrl(msgQueue.getQueueUrl(queueUrlRequest).getQueueUrl());
        }
        else
        {
          if (adapter.queueUrl != null)
            setQueueUrl(adapter.queueUrl);
          else
          {
            throw new M4SQSStoreException(M4SQSConstants.UNKNOWN, "A queue name or queue URL must be specified to make a connection.");
          }
        }
      }
    }
    catch (Exception e) {
      // Every failure, including the missing-queue exception thrown above, is rewrapped with code
      // UNKNOWN keeping only the message, so the original type and stack trace are lost.
      throw new M4SQSStoreException(M4SQSConstants.UNKNOWN, e.getMessage());
    }
  }

  // The function closes the connector connection
  public void disconnect() throws InterruptedException {
    // Shuts the clients down and drops them; the asynchronous client is shut down once its
    // pending requests, such as deletes, are done. isConnected() then reports false.
    if (msgQueue != null)
      msgQueue.shutdown();
    if (msgQueueAsync != null) {
      ((AmazonSQSAsyncClient) msgQueueAsync).getExecutorService().shutdown();
      ((AmazonSQSAsyncClient) msgQueueAsync).getExecutorService().awaitTermination(30, TimeUnit.SECONDS);
      msgQueueAsync.shutdown();
    }
    msgQueue = null;
    msgQueueAsync = null;
  }

  /**
   * True when either client exists; neither the queue URL nor the service is checked.
   */
  public boolean isConnected() {
    if ((msgQueue == null) && (msgQueueAsync == null))
      return false;
    else
      return true;
  }

  // The function sends the message to Message Queue
  public SendMessageResult sendMessage(String message) {
    System.out.println(getQueueUrl());
    System.out.println(message);
    // Uses only the synchronous client, which connect creates just for directions other than
    // receive and listen.
    return msgQueue.sendMessage(new SendMessageRequest(getQueueUrl(), message));
  }

  // The function gets the URL of the message queue
  public String getUrl() {
    return queueUrl;
  }

  public List<Message> receiveMessages(
      Integer visibilityTimeout, Boolean preserveMessages,
      Integer numberOfMessages) throws AmazonServiceException
  {
    // "All" asks SQS to return every system attribute and every message attribute with each
    // message.
    ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest().withAttributeNames("All").withMessageAttributeNames("All");
    receiveMessageRequest.setQueueUrl(getQueueUrl());
    // A null timeout leaves the queue's own visibility timeout in force.
    if (visibilityTimeout != null)
      receiveMessageRequest.setVisibilityTimeout(visibilityTimeout);
    // receive messages from the queue
    receiveMessageRequest.setMaxNumberOfMessages(numberOfMessages);
    // An interrupt already pending on the calling thread skips the receive and yields null, so
    // callers must treat null as nothing received.
    if (!Thread.currentThread().isInterrupted())
    {
      Future<ReceiveMessageResult> futureMessages = msgQueueAsync.receiveMessageAsync(receiveMessageRequest);
      try
      {
        // get() blocks until the asynchronous receive completes; an empty batch comes back as an
        // empty list.
        List<Message> receivedMessages = futureMessages.get().getMessages();
          for (Message m : receivedMessages)
          {
            try
            {
              // If the adapter rejects a message, null is returned at once: earlier messages stay
              // handed over and deleted, while this one and the rest stay on the queue.
              adapter.addEvent(m);
            }
            catch (Exception e)
            {
              futureMessages.cancel(true);
              return null;
            }
            if (!preserveMessages)
            {
              // The returned future is dropped, so a failed delete goes unnoticed and that message
              // becomes visible again after its timeout.
              msgQueueAsync.deleteMessageAsync(new DeleteMessageRequest(getQueueUrl(), m.getReceiptHandle()));
            }
          }
          return receivedMessages;
      }
      catch (InterruptedException e)
      {
        // An interrupt while waiting cancels the pending receive and returns null.
        futureMessages.cancel(true);
        return null;
      }
      catch (Exception e)
      {
        // Any other failure, such as a service error wrapped by get(), is printed and turned into
        // null instead of propagating.
        System.out.println(e.getMessage());
        return null;
      }
    }
    else
      return null;
  }

  public String getQueueUrl() {
    return queueUrl;
  }

  public void setQueueUrl(String queueUrl) {
    this.queueUrl = queueUrl;
  }

  /**
   * Null unless connect ran for the receive or listen direction and disconnect has not run since.
   */
  public AmazonSQSAsync getMessagetAsync() {
    return this.msgQueueAsync;
  }
}
