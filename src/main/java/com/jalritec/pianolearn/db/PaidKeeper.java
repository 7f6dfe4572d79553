/*
 * Tracks which priced songs count as bought, keeping one shared-preferences entry per song whose
 * key is the song id and whose int value is the price. When a user id exists, comfirmPaidSong
 * sends a purchase to the server. Whenever that path cannot confirm it, or no user is logged in,
 * comfirmPaidLocal records it on the device instead. synPaidSong later replays every stored entry
 * through the same path.
 */
package com.jalritec.pianolearn.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.jalritec.pianolearn.R;
import com.jalritec.pianolearn.http.DownloadPublication;
import com.jalritec.pianolearn.http.Response;
import com.jalritec.pianolearn.http.api.BabyApi;
import com.jalritec.pianolearn.market.mode.ErrorInfo;
import com.jalritec.pianolearn.market.mode.Song;

import java.util.Iterator;
import java.util.Map;

public class PaidKeeper {
	private static final String PREFERENCES_NAME = "com_jalritec_piano_coach_android";
	private static final int INVAID = -1;

	/**
	 * A null song or a price of zero or less counts as paid; otherwise the song is paid only if
	 * its id is a stored key. The price must parse as a double, or parseDouble throws.
	 */
	private static boolean filePaidLocal(Context context, Song song) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		boolean result = true;
		if (song == null || Double.parseDouble(song.getPrice()) <= 0) {
			result = true;
		} else {
			result = preferences.getAll().containsKey("" + song.getId());
		}
		return result;
	}

	public static boolean ispaidLocal(Context context, Song song) {
		return filePaidLocal(context, song);
	}

	public static void synPaidSong(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		Map<String, ?> result = preferences.getAll();
		Iterator<String> data = result.keySet().iterator();
		while (data.hasNext()) {
			final String key = data.next();
			// Every key must be a decimal long and every value an int, or parseLong or getInt
			// throws and the loop stops midway.
			int price = preferences.getInt(key, 10);
			final Long id = Long.parseLong(key);
			comfirmPaidSong(context, id, price);
		}
	}

	public static void comfirmPaidSong(final Context context, final Long id, final int price) {
		if (UserInfoKeeper.getUserId(context) != null) {
			BabyApi.getInstance(context).excuteConfirmPaid(UserInfoKeeper.getUserId(context), id, price,
					new DownloadPublication.myOnsendInfomationListener() {

						@Override
						public void onSendSuccess(Object result) {
							Response response = (Response) result;
							try {
								ErrorInfo errorInfo = response.asDataView(ErrorInfo.class);
								// Only error code 0 counts as confirmed; any other code, or a
								// response that fails to parse, falls back to the local record.
								if (errorInfo.getErrorCode() == 0) {
									Toast.makeText(context, context.getString(R.string.piano_text_celloction_cusscuss, id),
											Toast.LENGTH_SHORT).show();
								} else {
									comfirmPaidLocal(context, id, price);
								}
							} catch (Exception e) {
								comfirmPaidLocal(context, id, price);
							}

						}

						@Override
						public void onSendFaild(Object result) {
							comfirmPaidLocal(context, id, price);
						}

						@Override
						public void onNetWorksError() {
							comfirmPaidLocal(context, id, price);
						}

						@Override
						public void onFinaly() {

						}
					});
		} else {
			comfirmPaidLocal(context, id, price);
		}

	}

	public static void comfirmPaidLocal(Context context, Long id, int price) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(id + "", price).commit();
		editor.commit();
		Toast.makeText(context, context.getString(R.string.piano_text_celloction_cusscuss, id), Toast.LENGTH_SHORT).show();
	}

	public static void clear(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}
}
