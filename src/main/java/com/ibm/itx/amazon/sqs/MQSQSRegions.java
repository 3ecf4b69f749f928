/*
 * Turns an integer index into an SDK Regions value through the static aliases, which getRegion
 * reads on each call.
 */
package com.ibm.itx.amazon.sqs;

import com.amazonaws.regions.Regions;

/**
 * Named aliases for SDK Regions constants. The fields are public and non-final, so any caller can
 * reassign them.
 */
public class MQSQSRegions {
	  public static Regions MQSQS_US_EAST_1 = Regions.US_EAST_1;
	  public static Regions MQSQS_US_WEST_1 = Regions.US_WEST_1;
	  public static Regions MQSQS_US_WEST_2 = Regions.US_WEST_2; 
	  public static Regions MQSQS_EU_WEST_1 = Regions.EU_WEST_1;
	  public static Regions MQSQS_EU_CENTRAL_1 = Regions.EU_CENTRAL_1;
	  public static Regions MQSQS_AP_SOUTHEAST_1 = Regions.AP_SOUTHEAST_1;
	  public static Regions MQSQS_AP_SOUTHEAST_2= Regions.AP_SOUTHEAST_2;
	  public static Regions MQSQS_AP_NORTHEAST_1 = Regions.AP_NORTHEAST_1;
	  public static Regions MQSQS_SA_EAST_1= Regions.SA_EAST_1;
	  public static Regions MQSQS_CN_NORTH_1 = Regions.CN_NORTH_1;
	  
	  public static Regions getRegion(int region) {
		  // Index follows field order from 0 to 9, so 3 gives EU_WEST_1 and 9 gives CN_NORTH_1. A
		  // negative index or one of 10 or more throws ArrayIndexOutOfBoundsException. A field
		  // reassigned earlier is returned under its new value.
		  return new Regions[] { MQSQS_US_EAST_1, MQSQS_US_WEST_1, MQSQS_US_WEST_2, MQSQS_EU_WEST_1, MQSQS_EU_CENTRAL_1, MQSQS_AP_SOUTHEAST_1, MQSQS_AP_SOUTHEAST_2, MQSQS_AP_NORTHEAST_1, MQSQS_SA_EAST_1, MQSQS_CN_NORTH_1 }[region];
	  }
}
