package com.ibm.itx.dtx.m4redis;

import com.ibm.websphere.dtx.dtxpi.MAdapter;
import com.ibm.websphere.dtx.dtxpi.MBase;
import com.ibm.websphere.dtx.dtxpi.MConnection;
import com.ibm.websphere.dtx.dtxpi.MTrace;

import java.util.concurrent.atomic.AtomicBoolean;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Connections are shared between cards when MAdapterImpl.compareConnection finds the same host,
 * port and channel.
 */
public class MConnectionImpl extends MConnection {

    protected MAdapterImpl ad;
    private MTrace trace;
    private boolean listening;
    protected int direction;
    protected M4RedisListener iConsumer = null;
    protected String hostName = null;
    protected String password = null;
    protected int port = 6379;
    private JedisPool jedisPool;
    private JedisPoolConfig poolConfig = new JedisPoolConfig();
    private M4RedisListenerThread thread = null;
    protected String channel = null;
    protected AtomicBoolean stop = new AtomicBoolean(false);
    protected Jedis jedis;
    
    /**
     * M4RedisConnection: Creates the connection object.
     *
     * @param lReserved - Passed on to the base-class constructor.
     */
    public MConnectionImpl(long lReserved) throws Exception {
       super(lReserved);
    }

    /**
     * Connect: Creates the Redis pool from the adapter settings and starts the listener thread when listening.
     * Errors are reported through the adapter.
     *
     * @param adapter - The adapter whose settings are used.
     * @throws Exception - Any unexpected exception.
     */
	public void connect(MAdapter adapter) throws Exception {
		// Settings are copied once, so later changes in the adapter do not reach an open
		// connection.
		ad = (MAdapterImpl) adapter;
		trace = ad.getTrace();

		listening = ad.isListening();
		hostName = ad.hostName;
		password = ad.password;
		port = ad.port;
		direction = ad.direction;
		channel = ad.channel;
		try {
			if (password != null) {
				// 5000 is the Jedis connection and socket timeout in milliseconds.
				jedisPool = new JedisPool(poolConfig, hostName, port, 5000, password);
			} else {
				jedisPool = new JedisPool(poolConfig, hostName, port, 5000);
			}
			// This resource serves setValue. getValue borrows its own from the pool each time.
			jedis = jedisPool.getResource();
			if (listening) {

				// The thread shares the stop flag, so disconnect can end its wait loop.
				thread = new M4RedisListenerThread(this, channel, jedisPool, stop);
				thread.start();
			}
		} catch (Exception e) {
			// connect returns normally after a failure. The error reaches the caller only through
			// the result properties.
			ad.reportException(this, e);			
		}

	}

    /**
     * Disconnect: Stops the listener, closes the Redis pool and the trace.
     *
     * @throws Exception - Any unexpected exception.
     */
	public void disconnect() throws Exception {
		if (thread != null) {
			// Set stop before unsubscribing, so when psubscribe returns the thread's loop sees it
			// at once and exits.
			stop.set(true);
			thread.unSubscribe();
		}
		// The connection borrowed in connect is closed first; closing the pool leaves it open.
		if (jedis != null)
			jedis.close();
		jedisPool.close();
		jedisPool.destroy();
		    
        if (trace != null) {
        	trace.close();
        	trace.finalize();
        }
    }

    @Override
    public void onNotify(int iID, int iParam, MBase Param) throws Exception {
    }

    public void process(String payload) {
    	// The payload waits in the adapter until listen drains it.
    	ad.addEvent(payload);
	}

	public void setValue(String key, String value) {
		// A configured channel wins: the value is published and key is ignored.
		if (channel != null) {
			jedis.publish(channel, value);
		} else {
			jedis.set(key, value);
		}
	}

	public String getValue(String key) {
		// try-with-resources returns the borrowed connection to the pool.
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.get(key);
		}
	}
}
