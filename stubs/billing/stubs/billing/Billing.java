/*
 * Stand-in for the app store / payment provider that would sell the lesson program's VIP: no
 * provider is part of this build, so it charges nothing and every purchase answers "not paid".
 */
package stubs.billing;

public final class Billing {

	private Billing() {
	}

	/** Asks the provider to sell VIP for months (negative: ad removal only); true when paid. */
	public static boolean buyVip(int months) {
		return false;
	}
}
