package com.jalritec.ychmusic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.jalritec.player.Player;
import com.jalritec.ychmusic.activity2.PFCityActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The application of the whole program (game and platform). It sets up what the platform's
 * screens use without further checks: the Fresco and universal image loaders, the shared audio
 * player, the task executor and the open-city list (filled later from the server).
 */
public class MusicApplication extends Application {

	/** Runs the platform's background tasks side by side. */
	public static final Executor FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

	/** The open cities by group; empty until the map screen loads them. */
	public static List<PFCityActivity.Cities> cities = new ArrayList<PFCityActivity.Cities>();

	/** The one audio player for works and tones. */
	public static Player player;

	private static MusicApplication sInstance;

	private boolean mInitialised = false;

	public static MusicApplication shareInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		init(this, null);
	}

	/**
	 * Sets up the platform's shared services once, on context (the application's own context when
	 * null). Every platform screen calls it as it is created; only the first call does the work.
	 */
	public void init(Context context, Activity activity) {
		if (mInitialised) {
			return;
		}
		if (context == null) {
			context = activity != null ? activity.getApplicationContext() : this;
		}
		Fresco.initialize(context);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
		player = new Player();
		mInitialised = true;
	}

	public int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/** The version name of the installed program, "" when it cannot be read. */
	public String getVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The device, as shown in feedback mail: maker, model and Android version. */
	public String getUser_Agent() {
		return String.format("%s %s; Android %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
	}
}
