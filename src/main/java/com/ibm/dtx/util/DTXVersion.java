package com.ibm.dtx.util;

public final class DTXVersion {
	/**
	 * This compile-time constant is copied into referencing classes, so editing it requires
	 * recompiling them.
	 */
	public static final String copyright = "Licensed Materials - Property of ExampleCo © Copyright ExampleCo 2015  All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleCo.";
	
	
	/**
	 * Build version, including the build number in parentheses
	 */
	private static final String DTX_BUILD_VRMF = "9.0.0.2(65)";


	/**
	 * Returns the build's full name.<br>
	 * <br>
	 * Format: version numbers followed by the build number in parentheses,
	 * e.g. 9.0.0.2(65)
	 * 
	 * @return the build version string
	 */
	public static String getBuildVersion() {
		return DTX_BUILD_VRMF;
	}


	/**
	 * main program, prints the build version
	 */
	public static void main(String[] args) {
		// Appends a literal LF instead of using println, so the output ends the same way on every
		// platform.
		System.out.print(getBuildVersion() + "\n");
	}
}
