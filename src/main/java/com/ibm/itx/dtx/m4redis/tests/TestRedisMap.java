/*
 * Loads a compiled map, runs it 1000 times, and prints the status text and code after each run
 * whose code is nonzero; the finally block then unloads the map and terminates the API.
 */
package com.ibm.itx.dtx.m4redis.tests;

import com.ibm.websphere.dtx.dtxpi.MMap;

public class TestRedisMap {

	public static void main(String[] args) {
	    MMap map = null;
	    try {
	  			
	    	MMap.initializeAPI(null);
	    		    	
        	map = new MMap(args.length > 0 ? args[0] : "C:\\Users\\exampleuser\\IBM\\wtx\\workspace\\v9\\Redis\\putMessage.mmc");
        	for (int i=0; i<1000; i++) {
        		map.run();
        		// Property 0 is read as the run's code and property 1 as its message, so runs that
        		// return zero print nothing.
        		int iRC = map.getIntegerProperty(0,0);
        		String szMsg = map.getTextProperty(1,0);
        		if (iRC != 0) {
        			System.out.println("Map status: " + szMsg + " (" + iRC + ")");
        		}
        	}
	    	
	    } catch (Exception e) {
	    	e.printStackTrace();
	    } finally {
        	// The map is unloaded before the API terminates, even when a step above threw.
        	if (map != null)
        		map.unload();   	
	    	
	    	MMap.terminateAPI(); 
	    }	
	}
}
