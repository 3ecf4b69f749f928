package com.ibm.itx.dtx.m4redis;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.util.SafeEncoder;

/**
 * Receives pub/sub messages and hands each body to the connection, which queues it on the adapter
 * for listen.
 */
public class M4RedisListener extends BinaryJedisPubSub {

	private MConnectionImpl iConnection = null;

	public M4RedisListener(MConnectionImpl connection) {
		iConnection = connection;
	}

	@Override
	public void onSubscribe(byte[] channel, int subscribedChannels) {
	}

	@Override
	public void onPSubscribe(byte[] pattern, int subscribedChannels) {
	}

	@Override
	public void onUnsubscribe(byte[] channel, int subscribedChannels) {
	}

	@Override
	public void onPUnsubscribe(byte[] pattern, int subscribedChannels) {
	}

	@Override
	public void onPMessage(byte[] pattern, byte[] channel, byte[] message) {
		// The pattern and channel are dropped. Only the body is queued, decoded as UTF-8, the
		// charset Jedis publishes text in.
		deliver(SafeEncoder.encode(message));
	}

	@Override
	public void onMessage(byte[] channel, byte[] message) {
		deliver(SafeEncoder.encode(message));
	}

	private void deliver(String payload) {
		// Exceptions stop here, so a failing payload never propagates into the subscription loop;
		// they are printed, as the listener thread prints its own.
		try {
			if (iConnection != null)
				iConnection.process(payload);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
