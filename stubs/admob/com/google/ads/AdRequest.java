/*
 * Stand-in for the old AdMob SDK's ad request (com.google.ads.AdRequest): carries nothing.
 */
package com.google.ads;

public class AdRequest {

	public AdRequest() {
	}
}
