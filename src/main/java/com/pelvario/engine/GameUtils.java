package com.pelvario.engine;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Static helpers of MainActivity's start and lifecycle. Native engine state changes are queued on
 * the GL view's thread.
 */
public class GameUtils {
	private static final String TAG = "GameUtils";
	private static final String PREFS = "GameUtils";
	private static final String KEY_VERSION_CODE = "versionCode";

	/**
	 * Asks native code for the view settings, so it runs before the GL view is made.
	 */
	public static void init() {
		GL2JNILib.getViewSettings();
	}

	public static String getDocPath() {
		return MainActivity.getInstance().getFilesDir().getAbsolutePath();
	}

	/**
	 * On the first start of a new build, empties the cache folder that an older build left (where
	 * AudioEngine writes its temp sounds) and keeps the new version code.
	 */
	public static void checkNewBuild() {
		MainActivity activity = MainActivity.getInstance();
		int versionCode;
		try {
			versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			DebugUtil.TraceError(TAG, "checkNewBuild: package not found");
			return;
		}
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, MainActivity.MODE_PRIVATE);
		// -1 means nothing is stored yet, so the first start after install also empties the cache.
		if (prefs.getInt(KEY_VERSION_CODE, -1) == versionCode) return;

		DebugUtil.LogDebug(TAG, "new build " + versionCode + ", emptying the cache");
		File[] cached = activity.getCacheDir().listFiles();
		if (cached != null) {
			// Only direct entries are deleted; a non-empty subfolder fails to delete and stays.
			// Results are ignored.
			for (File file : cached) file.delete();
		}
		// Saved only after emptying, and written asynchronously by apply.
		prefs.edit().putInt(KEY_VERSION_CODE, versionCode).apply();
	}

	public static void onResume() {
		queueStateChanged(true);
	}

	public static void onPause() {
		queueStateChanged(false);
	}

	private static void queueStateChanged(final boolean focused) {
		// stateChanged runs later on the GL thread, not on the caller's.
		MainActivity.getInstance().getGLView().queueEvent(new Runnable() {
			public void run() {
				GL2JNILib.stateChanged(focused);
			}
		});
	}

	public static void purge() {
		MainActivity.getInstance().getGLView().queueEvent(new Runnable() {
			public void run() {
				GL2JNILib.destroy();
			}
		});
		// Drops pending main-thread work; the queued destroy still runs on the GL thread.
		MainActivity.gameHandler.removeCallbacksAndMessages(null);
	}

	public static void killSelf() {
		// Ends the process at once; no lifecycle callbacks follow.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static void runInMainThread(Runnable r) {
		MainActivity.gameHandler.post(r);
	}
}
