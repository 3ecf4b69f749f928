package com.ibm.itx.dtx.m4excel;

import com.ibm.websphere.dtx.dtxpi.MException;
import com.ibm.websphere.dtx.dtxpi.MTrace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Parses the adapter command line (property 318). Options are case-insensitive and a value may
 * stand in double quotes. The trace options are parsed here for every adapter:
 * -T [file] trace, -TV [file] verbose, -TE [file] errors only, each with + to append; no file
 * name means the default one. The adapter's own options come from parseOption, which the other
 * adapters' parsers override.
 */
public class M4ExcelCommandLineParser {

	/** -FILE or -F: the Excel document */
	public String file = null;
	/** -WORKSHEET or -W: the worksheet name */
	public String worksheet = null;
	/** -TEMPLATE or -P: the template document of a put */
	public String template = null;

	/** The trace file, null when not tracing */
	public String iTraceFile = null;
	public boolean isTraceAppend = false;
	public boolean isTraceVerbatim = false;
	public boolean isTraceError = false;

	private final String defaultTraceFile;
	/** The parsed options and their values, for dumpCommandOptions */
	private final Map<String, String> options = new LinkedHashMap<>();

	public M4ExcelCommandLineParser(String defaultTraceFile) {
		this.defaultTraceFile = defaultTraceFile;
	}

	/**
	 * Parses the command line. A common trace switch of 3 sends the trace into the map's trace
	 * file, appending.
	 * @throws Exception for an unknown option or a missing value
	 */
	public void parseCommandLine(String commandLine, int commonTraceSwitch, String mapTraceFile) throws Exception {
		List<String> tokens = tokenize(commandLine == null ? "" : commandLine);
		ListIterator<String> args = tokens.listIterator();
		while (args.hasNext()) {
			String arg = args.next();
			String option = arg.toUpperCase();
			int at = args.nextIndex();
			if (option.matches("-T[VE]?\\+?")) {
				isTraceVerbatim = option.startsWith("-TV");
				isTraceError = option.startsWith("-TE");
				isTraceAppend = option.endsWith("+");
				iTraceFile = defaultTraceFile;
				if (args.hasNext() && !tokens.get(at).startsWith("-"))
					iTraceFile = args.next();
			} else if (!parseOption(option, args)) {
				throw new Exception("Unknown option " + arg);
			}
			options.put(option, args.nextIndex() > at ? tokens.get(at) : "");
		}
		if (commonTraceSwitch == 3) {
			iTraceFile = mapTraceFile;
			isTraceAppend = true;
		}
	}

	/**
	 * Parses one of the adapter's own options, taking its value from args.
	 * @param option the option in upper case
	 * @return false when the option is not the adapter's
	 */
	protected boolean parseOption(String option, ListIterator<String> args) throws Exception {
		if (option.equals("-FILE") || option.equals("-F"))
			file = value(args);
		else if (option.equals("-WORKSHEET") || option.equals("-W"))
			worksheet = value(args);
		else if (option.equals("-TEMPLATE") || option.equals("-P"))
			template = value(args);
		else
			return false;
		return true;
	}

	/** The value of the option just read. */
	protected static String value(ListIterator<String> args) throws Exception {
		if (!args.hasNext())
			throw new Exception("Missing option value");
		return args.next();
	}

	/** Splits the command line at blanks, keeping a double-quoted value whole. */
	private static List<String> tokenize(String commandLine) {
		List<String> tokens = new ArrayList<>();
		StringBuilder token = null;
		boolean quoted = false;
		for (char c : commandLine.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				if (token == null)
					token = new StringBuilder();
			} else if (Character.isWhitespace(c) && !quoted) {
				if (token != null)
					tokens.add(token.toString());
				token = null;
			} else {
				if (token == null)
					token = new StringBuilder();
				token.append(c);
			}
		}
		if (token != null)
			tokens.add(token.toString());
		return tokens;
	}

	/** Writes the parsed options into a verbose trace. */
	public void dumpCommandOptions(MTrace trace) throws MException {
		if (trace == null || !isTraceVerbatim)
			return;
		trace.println("Command line options:");
		for (Map.Entry<String, String> option : options.entrySet())
			trace.println("  " + option.getKey() + " " + option.getValue());
	}
}
