package com.ibm.itx.amazon.sqs;

import com.ibm.itx.dtx.m4excel.M4ExcelLogger;

/** The SQS adapter's trace helpers: those of M4ExcelLogger. */
public class M4SQSStoreLogger extends M4ExcelLogger {
}
