package com.ibm.itx.dtx.m4excel;

import com.ibm.websphere.dtx.dtxpi.MTrace;

/**
 * Trace helpers shared by the adapters. A null trace writes nothing, and a failing trace never
 * fails the caller.
 */
public class M4ExcelLogger {

	protected M4ExcelLogger() {
	}

	public static void traceEntry(MTrace trace, String function) {
		tracePrintLn(trace, "Entering " + function);
	}

	public static void traceExit(MTrace trace, String function, int rc) {
		try {
			if (trace != null)
				trace.exit(function, rc);
		} catch (Exception ignored) {
		}
	}

	public static void tracePrintLn(MTrace trace, String text) {
		try {
			if (trace != null)
				trace.println(text);
		} catch (Exception ignored) {
		}
	}

	public static void traceException(MTrace trace, Exception e) {
		tracePrintLn(trace, "EXCEPTION: " + e);
	}
}
