package com.pelvario.engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

/**
 * Sets up the Robolectric device as the game finds it on a phone, and starts the game as the system
 * would: from the manifest's launcher intent.
 */
final class TestDevice {
	/**
	 * Length of every media source in ms.
	 */
	static final int SOUND_MS = 1000;

	/** Makes the billing stand-in resolvable and bindable, as Google Play's service is on a phone. */
	static BillingServiceStandIn installBilling() {
		Context context = RuntimeEnvironment.getApplication();
		// Action and package must match the game's bind intent, or neither the resolve nor the
		// bind below applies to it.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = BillingServiceStandIn.class.getName();
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(bind, info);
		// setupService runs onCreate. Its binder is handed to every matching bindService, so the
		// game calls this instance in-process.
		BillingServiceStandIn service = Robolectric.setupService(BillingServiceStandIn.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), service.onBind(bind));
		// Returned so a test can give it owned purchases.
		return service;
	}

	/** Every sound lasts SOUND_MS, and players act on invalid calls as a real device does. */
	static void installMedia() {
		// Every source lasts SOUND_MS and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) ->
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
	}

	static ActivityController<? extends MainActivity> launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// Starts whichever activity the manifest names as launcher, which may be a subclass of
		// MainActivity; this is null if no launcher is declared.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends MainActivity> game = Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
		return Robolectric.buildActivity(game, intent).setup();
	}

	/** Runs the main looper until the condition holds, while background threads work. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms each, about 5 s. Each round idles the main looper, so
		// callbacks posted from background threads get to run.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more, so a condition met during the last round still passes.
		assertTrue("condition not reached in 5 s", condition.getAsBoolean());
	}
}
