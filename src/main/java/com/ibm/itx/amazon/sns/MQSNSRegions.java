/*
 * Public static aliases for ten AWS SDK Regions values. MAdapterImpl sets its SNS client's region
 * from MQSQS_US_EAST_1 before any endpoint override.
 */
package com.ibm.itx.amazon.sns;

import com.amazonaws.regions.Regions;

public class MQSNSRegions {
		
	/**
	 * validateProperties reads this field each time it builds a client, and an -ENDPOINT option
	 * then replaces the endpoint.
	 */
	public static Regions MQSQS_US_EAST_1 = Regions.US_EAST_1;

	public static Regions MQSQS_US_WEST_1 = Regions.US_WEST_1;

	public static Regions MQSQS_US_WEST_2 = Regions.US_WEST_2;

	public static Regions MQSQS_EU_WEST_1 = Regions.EU_WEST_1;

	public static Regions MQSQS_EU_CENTRAL_1 = Regions.EU_CENTRAL_1;

	public static Regions MQSQS_AP_SOUTHEAST_1 = Regions.AP_SOUTHEAST_1;

	public static Regions MQSQS_AP_SOUTHEAST_2 = Regions.AP_SOUTHEAST_2;

	public static Regions MQSQS_AP_NORTHEAST_1 = Regions.AP_NORTHEAST_1;	

	public static Regions MQSQS_SA_EAST_1 = Regions.SA_EAST_1;

	public static Regions MQSQS_CN_NORTH_1 = Regions.CN_NORTH_1;			
}
