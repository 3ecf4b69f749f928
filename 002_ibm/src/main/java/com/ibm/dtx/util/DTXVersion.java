package com.ibm.dtx.util;

/**DTXVersion is a simple class used to print the current VRMF of the DTX product
 *
 */

public final class DTXVersion {

	//Copyright message ©
	public static final String copyright = "Licensed Materials - Property of Examplesoft " + 
	"Â© Copyright Examplesoft Corp. 2015  All Rights Reserved. " + 
	"US Government Users Restricted Rights - Use, duplication or disclosure "  +
	"restricted by GSA ADP Schedule Contract with Examplesoft Corp.";

	/** Build version */
	private static final String DTX_BUILD_VRMF = "9.0.0.2(65)";

	/** Get version of the build */
	public static String getBuildVersion() {
		return DTX_BUILD_VRMF;
	}

	/**
	 *main method to print out the DTX version.
	 *
	 *@param args	Command line arguments.
	 */
	public static void main(String[] args) {
		System.out.print(getBuildVersion()+"\n");
	}
}
