package com.ibm.itx.dtx.m4redis;

import com.ibm.itx.dtx.m4excel.M4ExcelLogger;

/** The Redis adapter's trace helpers: those of M4ExcelLogger. */
public class M4RedisStoreLogger extends M4ExcelLogger {
}
