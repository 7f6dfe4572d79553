/*
 * Keeps a not-yet-synced score balance in shared preferences and merges it with the logged-in
 * user's server score. getScore reports the sum of both. addUserScore moves the local balance plus
 * a change either to the server or, when there is no user or the request fails, back into local
 * storage. comfirmPaid spends from the combined balance by sending a negative change.
 */
package com.jalritec.pianolearn.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalritec.pianolearn.http.DownloadPublication;
import com.jalritec.pianolearn.http.Response;
import com.jalritec.pianolearn.http.api.BabyApi;
import com.jalritec.pianolearn.market.mode.ErrorInfo;

public class ScoreKeeper {

	private static final String PREFERENCES_NAME = "com_jalritec_piano_coach_score_android";
	private static final int INVAID = -1;

	private static long getLocalScore(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		return preferences.getLong("score", 0);
	}

	private static void addScore(Context context, long aScore) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		long result = preferences.getLong("score", 0) + aScore;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("score", result);
		editor.commit();
	}

	private static void clear(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Example: local 300, user score 1000, cost 500: 1300 is enough, so -500 is applied and -200
	 * is sent; if the request fails, local becomes -200 and getScore reports 800.
	 */
	public static void comfirmPaid(final Context context, long aScore, CallBack cb) throws Exception {
		long score = getScore(context);
		if (score < aScore) {
			throw new IllegalArgumentException("no enough money :" + score + "<" + aScore);
		}
		addUserScore(context, -aScore, cb);
	}

	public static long getScore(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		long result = preferences.getLong("score", 0);
		if (UserInfoKeeper.getUser(context) != null) {
			result = result + UserInfoKeeper.getUser(context).getScore();
		}
		return result;
	}

	public static void synScore(final Context context, CallBack cb) {
		// A change of 0 just pushes any pending local balance to the server.
		addUserScore(context, 0, cb);
	}

	public static void addUserScore(final Context context, long aScore, final CallBack cb) {
		final long totaladdScore = getLocalScore(context) + aScore;
		// The local balance is wiped before the request so it lives only in totaladdScore; the
		// failure paths add it back onto whatever has been stored since.
		clear(context);
		if (UserInfoKeeper.getUserId(context) == null) {
			addScore(context, totaladdScore);
			if (cb != null) {
				cb.onFinally();
			}
		} else {
			BabyApi.getInstance(context).excuteScoreAdd(UserInfoKeeper.getUserId(context), totaladdScore,
					new DownloadPublication.myOnsendInfomationListener() {

						@Override
						public void onSendSuccess(Object result) {
							Response response = (Response) result;
							try {
								ErrorInfo errorInfo = response.asDataView(ErrorInfo.class);
								if (errorInfo.getErrorCode() == 0) {
									// The returned user JSON replaces the cached user, which is
									// where getScore reads the server side of the balance.
									UserInfoKeeper.setUser(context, response.asJSONObject().optJSONObject("user"));
								}
							} catch (Exception e) {
								addScore(context, totaladdScore);
							}

						}

						@Override
						public void onSendFaild(Object result) {
							addScore(context, totaladdScore);
						}

						@Override
						public void onNetWorksError() {
							addScore(context, totaladdScore);
						}

						@Override
						public void onFinaly() {
							if (cb != null) {
								cb.onFinally();
							}
						}
					});
		}
	}

	public interface CallBack {
		void onFinally();
	}
}
