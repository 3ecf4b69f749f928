/*
 * Stand-in for the map engine's API (not the engine itself): one card of a map, read from the
 * map file under the prefix "input." or "output.": either a file, or an adapter with its package,
 * command line, context and other numbered properties.
 */
package com.ibm.websphere.dtx.dtxpi;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class MCard {

	private final MMap map;
	final String adapterPackage;
	final String command;
	final String file;
	final int context;
	final Map<Integer, String> properties = new TreeMap<>();

	MAdapter adapter;
	MConnection connection;
	boolean sharedConnection;
	boolean started;
	boolean begun;

	MCard(MMap map, Properties spec, String prefix, int defaultContext) {
		this.map = map;
		adapterPackage = spec.getProperty(prefix + "adapter");
		command = spec.getProperty(prefix + "command");
		file = spec.getProperty(prefix + "file");
		context = Integer.parseInt(spec.getProperty(prefix + "context", "" + defaultContext));
		for (String name : spec.stringPropertyNames()) {
			if (name.startsWith(prefix) && name.substring(prefix.length()).matches("\\d+"))
				properties.put(Integer.valueOf(name.substring(prefix.length())), spec.getProperty(name));
		}
	}

	public MMap getMap() {
		return map;
	}
}
