package com.ibm.wtx.sns.tests;

import com.ibm.websphere.dtx.dtxpi.MMap;

/**
 * Runs a map through the DTX API and prints its status when it did not
 * complete successfully.
 */

public class TestSNSMap {

	public static void main(String[] args) {
		String map_name = null;
		MMap sns_map = null;
		int iRC;
		String szMsg;

		try {
			MMap.initializeAPI(null);

			map_name = args.length > 0 ? args[0] : "Map name";
			sns_map = new MMap(map_name);

			sns_map.run();

			// Property 0 holds the return code, property 1 the status message
			iRC = sns_map.getIntegerProperty(0, 0);
			szMsg = sns_map.getTextProperty(1, 0);

			// Zero counts as success, so only other return codes print the message with its code.
			if (iRC != 0) {
				System.out.println("Map status: " + szMsg + " (" + iRC + ")");
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			// The map is unloaded and the API terminated even when a step above threw.
			if (sns_map != null)
				sns_map.unload();

			MMap.terminateAPI();
		}
	}
}
