package com.ibm.itx.amazon.sqs;

import com.ibm.itx.dtx.m4excel.M4ExcelCommandLineParser;

import java.util.ListIterator;

/**
 * Parses the SQS adapter command line: -ACCESSKEY or -AK key, -SECRETKEY or -SK key, -QUEUENAME
 * or -QN name, -QUEUEURL or -QU url, -REGION or -R n (the n-th region of MQSQSRegions),
 * -VISIBILITY or -VT seconds, -MESSAGES or -NM count, -PRESERVE or -PM, -LISTEN or -LI seconds,
 * -ENDPOINT or -EP url, and the trace options of M4ExcelCommandLineParser.
 */
public class M4SQSCommandLineParser extends M4ExcelCommandLineParser {

	public String accessKey = null;
	public String secretKey = null;
	public String queueName = null;
	public String queueUrl = null;
	public int region = 0;
	public int visibilityTimeout = 30;
	public int numberOfMessages = 1;
	/** Received messages stay in the queue */
	public boolean preserveMessages = false;
	/** The listener's pause in seconds */
	public int listen = 1;
	/** The service endpoint; the region's endpoint when null */
	public String endpoint = null;

	public M4SQSCommandLineParser(String defaultTraceFile) {
		super(defaultTraceFile);
	}

	@Override
	protected boolean parseOption(String option, ListIterator<String> args) throws Exception {
		if (option.equals("-ACCESSKEY") || option.equals("-AK"))
			accessKey = value(args);
		else if (option.equals("-SECRETKEY") || option.equals("-SK"))
			secretKey = value(args);
		else if (option.equals("-QUEUENAME") || option.equals("-QN"))
			queueName = value(args);
		else if (option.equals("-QUEUEURL") || option.equals("-QU"))
			queueUrl = value(args);
		else if (option.equals("-REGION") || option.equals("-R"))
			region = Integer.parseInt(value(args));
		else if (option.equals("-VISIBILITY") || option.equals("-VT"))
			visibilityTimeout = Integer.parseInt(value(args));
		else if (option.equals("-MESSAGES") || option.equals("-NM"))
			numberOfMessages = Integer.parseInt(value(args));
		else if (option.equals("-PRESERVE") || option.equals("-PM"))
			preserveMessages = true;
		else if (option.equals("-LISTEN") || option.equals("-LI"))
			listen = Integer.parseInt(value(args));
		else if (option.equals("-ENDPOINT") || option.equals("-EP"))
			endpoint = value(args);
		else
			return false;
		return true;
	}
}
