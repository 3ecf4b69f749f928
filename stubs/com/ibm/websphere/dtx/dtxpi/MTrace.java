/*
 * Stand-in for the map engine's API (not the engine itself): a trace file of lines.
 */
package com.ibm.websphere.dtx.dtxpi;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class MTrace {

	private PrintWriter out;

	/**
	 * @param file the trace file
	 * @param append 1 to append to it, 0 to start it anew
	 * @param level the trace level; the adapters choose what to write themselves
	 */
	public MTrace(String file, int append, int level) throws MException {
		try {
			out = new PrintWriter(new FileWriter(file, append != 0));
		} catch (IOException e) {
			throw new MException(-2, "Cannot open trace file " + file + ": " + e.getMessage());
		}
	}

	/** Writes a line; a closed trace writes nothing. */
	public void println(String text) throws MException {
		if (out != null) {
			out.println(text);
			out.flush();
		}
	}

	public void exit(String function, int rc) throws MException {
		println("Exiting " + function + " with return code " + rc);
	}

	public void close() {
		if (out != null) {
			out.close();
			out = null;
		}
	}

	@Override
	public void finalize() {
		close();
	}
}
