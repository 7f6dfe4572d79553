package testing;

import android.app.Application;
import android.content.ComponentName;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.innoplay.piano.BluetoothConnectProxy;
import com.innoplay.piano.BluetoothDeviceFinder;
import com.innoplay.piano.StandInPiano;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.robospice.PFSpiceService;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.activity.MainActivity;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.api.StatusesAPI;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.DefaultTestLifecycle;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.natives.NativeCalls;

/**
 * The host's part that Robolectric leaves out: each test is a fresh start of the app's process
 * (its singletons dropped), and bindService hands RoboSpice a running
 * PFSpiceService as Android would; MediaPlayer knows a local WAV's length from its header, and
 * gives any other source a default length, as a decoder would.
 */
public class AppTestLifecycle extends DefaultTestLifecycle {

	@Override
	public void beforeTest(Method method) {
		super.beforeTest(method);
		Application app = RuntimeEnvironment.getApplication();
		// each test starts the app's process afresh: the account store binds to this test's
		// application, no MainActivity is open, no screen of an earlier test hears the app's own
		// broadcasts, nothing is located yet, no open cities are held, and the device stands at the
		// location stand-in's first place
		drop(AccountInfoManager.class, "_sharedManager");
		drop(LocalBroadcastManager.class, "mInstance");
		drop(MainActivity.class, "instance");
		drop(BaiduLBSManager.class, "instance");
		MusicApplication.cities = new ArrayList<>();
		LocationClient.setStandInLocation(30.663795, 104.072365, 40f, BDLocation.TypeNetWorkLocation, "成都市", "人民南路一段");
		// and the stand-ins of the outside world hold nothing of an earlier test: no Weibo account
		// signed in, nothing posted or shared, the Weibo app installed, the piano as first found
		// and unconnected, no native call noted
		drop(Weibo.class, "instance");
		Weibo.setAuthorizedIdentity(null, null, null);
		clear(StatusesAPI.class, "POSTED");
		clear(WeiboShareSDK.class, "SENT");
		WeiboShareSDK.setWeiboAppInstalled(true);
		StandInPiano.reset();
		drop(BluetoothConnectProxy.class, "instance");
		drop(BluetoothDeviceFinder.class, "instance");
		NativeCalls.clear();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PFSpiceService.class),
				Robolectric.setupService(PFSpiceService.class).onBind(null));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs(source), 0));
	}

	private static void drop(Class<?> type, String singleton) {
		try {
			Field field = type.getDeclaredField(singleton);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Empties a stand-in's static list (under the class's lock, as its synchronized statics use it). */
	private static void clear(Class<?> type, String list) {
		try {
			Field field = type.getDeclaredField(list);
			field.setAccessible(true);
			synchronized (type) {
				((List<?>) field.get(null)).clear();
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A local WAV's data length over its byte rate (header fields at 28 and 40), else 1 s. */
	private static int durationMs(DataSource source) {
		try {
			Field path = DataSource.class.getDeclaredField("dataSource");
			path.setAccessible(true);
			File file = new File(String.valueOf(path.get(source)));
			if (file.getName().endsWith(".wav") && file.length() >= 44) {
				try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
					wav.seek(28);
					long byteRate = Integer.toUnsignedLong(Integer.reverseBytes(wav.readInt()));
					wav.seek(40);
					long dataLength = Integer.toUnsignedLong(Integer.reverseBytes(wav.readInt()));
					return (int) (dataLength * 1000 / byteRate);
				}
			}
		} catch (ReflectiveOperationException | IOException e) {
			throw new IllegalStateException(e);
		}
		return 1000;
	}
}
