package com.ibm.itx.amazon.sns;

import com.ibm.itx.dtx.m4excel.M4ExcelCommandLineParser;

import java.util.ListIterator;

/**
 * Parses the SNS adapter command line: -ACCESSKEY or -AK key, -SECRETKEY or -SK key, -TOPIC or
 * -TN name, -ENDPOINT or -EP url, and the trace options of M4ExcelCommandLineParser.
 */
public class M4SNSCommandLineParser extends M4ExcelCommandLineParser {

	public String accessKey = null;
	public String secretKey = null;
	public String topicName = null;
	/** The service endpoint; the region's endpoint when null */
	public String endpoint = null;

	public M4SNSCommandLineParser(String defaultTraceFile) {
		super(defaultTraceFile);
	}

	@Override
	protected boolean parseOption(String option, ListIterator<String> args) throws Exception {
		if (option.equals("-ACCESSKEY") || option.equals("-AK"))
			accessKey = value(args);
		else if (option.equals("-SECRETKEY") || option.equals("-SK"))
			secretKey = value(args);
		else if (option.equals("-TOPIC") || option.equals("-TN"))
			topicName = value(args);
		else if (option.equals("-ENDPOINT") || option.equals("-EP"))
			endpoint = value(args);
		else
			return false;
		return true;
	}
}
