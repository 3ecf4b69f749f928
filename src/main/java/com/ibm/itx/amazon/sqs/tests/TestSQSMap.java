/*
 * Runs one compiled map through the dtxpi API, using the first argument as its path or a fixed
 * default, and prints the map's status text and code whenever the integer property read back is
 * nonzero.
 */
package com.ibm.itx.amazon.sqs.tests;

import com.ibm.websphere.dtx.dtxpi.MMap;

public class TestSQSMap {

	public static void main(String[] args) {
		MMap map = null;
		try {
			MMap.initializeAPI(null);
			map = new MMap(args.length > 0 ? args[0] : "C:\\Users\\IBM_ADMIN\\IBM\\wtx\\workspace\\Amazon\\AmazonSQS\\xml2edi2.mmc");
			map.run();
			int iRC = map.getIntegerProperty(0,0);
			String szMsg = map.getTextProperty(1,0);
			if (iRC!=0) {
				System.out.println("Map status: "+szMsg+ " (" + iRC + ")");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Unloaded and terminated even when a step above threw.
			if (map != null)
				map.unload();
			MMap.terminateAPI();
		}
		
	}

}
