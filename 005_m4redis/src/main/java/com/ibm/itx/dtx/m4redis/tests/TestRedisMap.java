package com.ibm.itx.dtx.m4redis.tests;

import com.ibm.websphere.dtx.dtxpi.MMap;

public class TestRedisMap {

	public static void main(String[] args) {
	    try {
	  			
	    	MMap.initializeAPI(null);
	    		    	
        	MMap map = null;
        	map = new MMap(args.length > 0 ? args[0] : "C:\\Users\\exampleuser\\IBM\\wtx\\workspace\\v9\\Redis\\putMessage.mmc");
        	// The map is loaded once and rerun 1000 times.
        	for (int i=0; i<1000; i++) {
        		map.run();
        		int iRC = map.getIntegerProperty(0,0);
        		String szMsg = map.getTextProperty(1,0);
        		// A zero result prints nothing; any other value prints the text with its code.
        		if (iRC != 0) {
        			System.out.println("Map status: " + szMsg + " (" + iRC + ")");
        		}
        	}
        	
        	// The map is unloaded before the API terminates.
        	map.unload();   	
	    	
	    	MMap.terminateAPI(); 
	    	
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }	
	}
}
