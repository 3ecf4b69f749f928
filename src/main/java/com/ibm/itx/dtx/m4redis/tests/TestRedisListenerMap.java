/*
 * Starts a Redis listener thread on a pool built from optional command-line arguments, then keeps
 * the main thread alive until the stop flag it shares with that thread turns true.
 */
package com.ibm.itx.dtx.m4redis.tests;

import com.ibm.itx.dtx.m4redis.M4RedisListenerThread;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class TestRedisListenerMap {

	public static void main(String[] args) {
		 // JedisPoolConfig
        JedisPoolConfig poolConfig = new JedisPoolConfig();
   	 		
        M4RedisListenerThread listener = null;
        // The listener gets this same flag, and the loop below ends only once it becomes true; it
        // is checked once every 100 seconds, so the program can run up to 100 seconds after it is
        // set.
        AtomicBoolean stopMeNow = new AtomicBoolean(false);
	    // Arguments are read by position as host, port and password; a port that is not a number
	    // throws NumberFormatException, which the catch only prints.
	    try {  			
	    	
	        // Create JedisPool
	        JedisPool jedisPool = new JedisPool(poolConfig, args.length > 0 ? args[0] : "redis-host.example", args.length > 1 ? Integer.parseInt(args[1]) : 10817, 5000, args.length > 2 ? args[2] : "REDIS_PASSWORD");  
        	    	
	    	listener = new M4RedisListenerThread(null, "mytest", jedisPool, stopMeNow);
			
			listener.start();
			
			while (stopMeNow.get() == false) {
	            // Sleep 100 seconds
	            Thread.sleep(TimeUnit.SECONDS.toMillis(100));
	        }
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
