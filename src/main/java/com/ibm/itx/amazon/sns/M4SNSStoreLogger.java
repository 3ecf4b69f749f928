package com.ibm.itx.amazon.sns;

import com.ibm.itx.dtx.m4excel.M4ExcelLogger;

/** The SNS adapter's trace helpers: those of M4ExcelLogger. */
public class M4SNSStoreLogger extends M4ExcelLogger {
}
