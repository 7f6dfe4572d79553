/*
 * Stand-in for the old AdMob SDK's ad size (com.google.ads.AdSize): only the standard banner.
 */
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
