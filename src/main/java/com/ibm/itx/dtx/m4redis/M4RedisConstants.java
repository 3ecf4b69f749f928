package com.ibm.itx.dtx.m4redis;

public class M4RedisConstants {

  /** Adapter Extended Property IDs, Integer */
  protected static final int MPIP_ADAPTER_TRACE = 1000;

  /** Adapter Extended Property list, used in constructor. */
  protected static final int[] M4STERLING_EDH_ADAPTER_PROPS = { 2 };

  /** Adapter error code */
  public static final int UNKNOWN = 0;
  public static final int INCORRECT_CREDENTIALS = 1;

  /**
   * MAdapterImpl.validateProperties assigns one of these three values. isListening tests only for
   * DIRECTION_LISTEN.
   */
  protected static final int DIRECTION_LISTEN = 2;
  protected static final int DIRECTION_SEND = 0;
  protected static final int DIRECTION_RECIEVE = 1;

  public static final String REDIS_PUBSUB_CHANNEL = "redis.pubsub.channel";
  public static final String REDIS_PUBSUB_PATTERN = "redis.pubsub.pattern";

  /**
   * Do not allow instantiation
   */
  private M4RedisConstants() {
  }
}
