package com.ibm.itx.dtx.m4redis;

import com.ibm.websphere.dtx.dtxpi.MException;

class M4RedisException extends MException {
  private static final long serialVersionUID = 1L;

  /**
   * m4RedisException: Converts "M Exception error code" to message.
   * 
   * @param rc -
   *    The M4Redis Adapter error code.
   */
  public M4RedisException(int rc) {
    // The message table is MAdapterImpl.s_errLookup, which is created in that class's static
    // block.
    super(rc, MAdapterImpl.s_errLookup);
  }

  /**
   * m4RedisException: Converts "M Exception error code" to message.
   * 
   * @param rc -
   *    The M4Redis Adapter error code.
   */
  public M4RedisException(int rc, String s) {
    // validateProperties and get use this form to pass their ERROR texts along with the code.
    super(rc, MAdapterImpl.s_errLookup, s);
  }

}
