/*
 * Process-wide ad interval, call counter and on/off flag read by AdThrottle.
 */
package com.ralrinix.beardcamlive.ads;

public class AdState {
	public static int adInterval=5,adCounter=1;
	public static boolean adsEnabled=true;

}
