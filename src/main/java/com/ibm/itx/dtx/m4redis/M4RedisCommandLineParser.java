package com.ibm.itx.dtx.m4redis;

import com.ibm.itx.dtx.m4excel.M4ExcelCommandLineParser;

import java.util.ListIterator;

/**
 * Parses the Redis adapter command line: -HOST or -H name, -PORT or -P number, -PASSWORD or -PW
 * text, -KEY or -K name, -CHANNEL or -C name, and the trace options of M4ExcelCommandLineParser.
 */
public class M4RedisCommandLineParser extends M4ExcelCommandLineParser {

	public String hostName = "localhost";
	public int port = 6379;
	public String password = null;
	public String key = null;
	public String channel = null;

	public M4RedisCommandLineParser(String defaultTraceFile) {
		super(defaultTraceFile);
	}

	@Override
	protected boolean parseOption(String option, ListIterator<String> args) throws Exception {
		if (option.equals("-HOST") || option.equals("-H"))
			hostName = value(args);
		else if (option.equals("-PORT") || option.equals("-P"))
			port = Integer.parseInt(value(args));
		else if (option.equals("-PASSWORD") || option.equals("-PW"))
			password = value(args);
		else if (option.equals("-KEY") || option.equals("-K"))
			key = value(args);
		else if (option.equals("-CHANNEL") || option.equals("-C"))
			channel = value(args);
		else
			return false;
		return true;
	}
}
