/*
 * Keeps purchase state in shared preferences as two flags, all_paid and ads_paid, plus a stored
 * type holding the last purchase not yet reported. isVipPaid and isAdsPaid read the flags.
 * comfirmVipPaid(context, month) writes the flags and reports the purchase through BabyApi.
 * synAllPaid resends any unreported purchase, then overwrites the flags from the server's answer.
 * A type of -2 means nothing is pending; failure and network-error callbacks do nothing, so the
 * local flags stay as they were.
 */
package com.jalritec.pianolearn.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalritec.pianolearn.http.DownloadPublication;
import com.jalritec.pianolearn.http.Response;
import com.jalritec.pianolearn.http.api.BabyApi;
import com.jalritec.pianolearn.market.mode.ErrorInfo;

public class VipKeepor {
	private static final String PREFERENCES_NAME = "com_jalritec_piano_coach_android_vip";

	public static boolean isVipPaid(Context context) {

		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_APPEND);

		return sp.getBoolean("all_paid", false);
	}

	public static boolean isAdsPaid(Context context) {

		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_APPEND);

		// A full purchase also covers ad removal, so this is true when either flag is set.
		return sp.getBoolean("ads_paid", false) || isVipPaid(context);
	}

	private static void clearVipPaid(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_APPEND);

		sp.edit().putBoolean("all_paid", false).commit();
	}

	private static void clearAdsPaid(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_APPEND);

		sp.edit().putBoolean("ads_paid", false).commit();
	}

	private static void comfirmVipPaid(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_APPEND);

		sp.edit().putBoolean("all_paid", true).commit();
	}

	private static void comfirmAdsPaid(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_APPEND);

		sp.edit().putBoolean("ads_paid", true).commit();
	}

	public static void comfirmVipPaid(final Context context, int month) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_APPEND);
		final SharedPreferences pref = sp;
		// A month of zero or more buys everything, e.g. month 3 sets both flags and type 3. A
		// negative month, e.g. -1, buys ad removal only and sets type -1.
		if (month >= 0) {
			sp.edit().putBoolean("all_paid", true).putBoolean("ads_paid", true)
					.putInt("type", month).commit();
		} else {
			sp.edit().putBoolean("ads_paid", true).putInt("type", month)
					.commit();
		}
		if (UserInfoKeeper.getUserId(context) != null) {
			BabyApi.getInstance(context).excuteConfirmVipPaid(
					UserInfoKeeper.getUserId(context), month,
					new DownloadPublication.myOnsendInfomationListener() {

						@Override
						public void onSendSuccess(Object reponse) {
							
							try {
								ErrorInfo error = ((Response)reponse)
										.asDataView(ErrorInfo.class);

								if (error.getErrorCode() == 0) {

									// -2 marks the purchase as reported, so synAllPaid will not
									// send it again.
									pref.edit().putInt("type", -2).commit();
									
								}
								return;
							} catch (Exception e) {

							}
						}

						@Override
						public void onSendFaild(Object errorInfo) {

						}

						@Override
						public void onNetWorksError() {
							
						}

						@Override
						public void onFinaly() {

						}
					});

		} else {
			// Without a user id nothing is sent, and all_paid is reset while ads_paid and type
			// stay stored.
			clearVipPaid(context);
		}
	}

	public static void synAllPaid(final Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_APPEND);
		int type = sp.getInt("type", -2);
		// A type other than -2 means an earlier report never got a success reply, so it is sent
		// again before the query.
		if (type != -2) {
			comfirmVipPaid(context, type);
		}

		if (UserInfoKeeper.getUserId(context) != null) {
			BabyApi.getInstance(context).excuteIsVipPaid(
					UserInfoKeeper.getUserId(context),
					new DownloadPublication.myOnsendInfomationListener() {

						@Override
						public void onSendSuccess(Object reponse) {
							// A reply that cannot be parsed is ignored and leaves the flags
							// unchanged.
							try {
								ErrorInfo error = ((Response)reponse)
										.asDataView(ErrorInfo.class);

								// Code 0 grants both flags and code 4 grants ad removal only. Any
								// other code clears all_paid but leaves ads_paid as it is.
								if (error.getErrorCode() == 0) {

									comfirmVipPaid(context);
									comfirmAdsPaid(context);

								} else if (error.getErrorCode() == 4) {

									comfirmAdsPaid(context);
									
								} else {
									
									clearVipPaid(context);
									
								}
								return;
							} catch (Exception e) {

							}
						}

						@Override
						public void onSendFaild(Object errorInfo) {

						}

						@Override
						public void onNetWorksError() {
							
						}

						@Override
						public void onFinaly() {

						}
					});

		} else {
			clearVipPaid(context);
		}
	}
}
