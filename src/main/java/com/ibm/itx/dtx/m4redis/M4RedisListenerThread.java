package com.ibm.itx.dtx.m4redis;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.util.SafeEncoder;

/**
 * Runs the blocking subscription on its own thread, so connect can return.
 */
public class M4RedisListenerThread extends Thread {
	private MConnectionImpl iConnection = null;
	private String channel = null;
	private JedisPool jedisPool = null;
	private M4RedisListener listener = null;
	private AtomicBoolean stop;

	public M4RedisListenerThread(MConnectionImpl connection, String channelName, JedisPool jedisPool,
			AtomicBoolean stop) {
		iConnection = connection;
		this.channel = channelName;
		this.jedisPool = jedisPool;
		this.stop = stop;
	}

	@Override
	public void run() {
		Jedis jedis = null;
		try {
			listener = new M4RedisListener(iConnection);
			jedis = jedisPool.getResource();
			byte[][] patterns = new byte[1][];
			// The channel name is used as a pattern, so glob characters in it match several
			// channels.
			patterns[0] = SafeEncoder.encode(channel);
			// psubscribe blocks until the patterns are unsubscribed. The stop loop below only runs
			// after that.
			jedis.psubscribe(listener, patterns);
			while (!stop.get()) {
				// Polls the shared stop flag every 100 seconds.
				sleep(TimeUnit.SECONDS.toMillis(100));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The subscription's connection goes back to the pool, or is closed with it.
			if (jedis != null)
				jedis.close();
		}

	}

	/**
	 * Called from another thread. Ending the subscription makes psubscribe in run return.
	 */
	public void unSubscribe() {
		byte[][] patterns = new byte[1][];
		patterns[0] = SafeEncoder.encode(channel);
		// The subscription was made by pattern, so it has to be ended by pattern
		listener.punsubscribe(patterns);
	}
}
