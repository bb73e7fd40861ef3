/*
 * Robolectric tests of the engine's billing path, run through a TestGame activity: setup, the
 * inventory query, the purchase result check and consumption. The billing service comes from
 * TestDevice.installBilling, and the tests fill it with owned purchases. Signatures come from an
 * RSA pair made once per class, so only data signed by testKeys passes when the game uses its
 * public key. Background billing threads are awaited with TestDevice.waitFor, and main-looper work
 * runs when the shadow looper idles.
 */
package com.pelvario.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.pelvario.engine.util.IabHelper;
import com.pelvario.engine.util.IabResult;
import com.pelvario.engine.util.Inventory;
import com.pelvario.engine.util.Purchase;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * The public half, base64 encoded without line breaks, becomes TestGame.key.
	 */
	private static KeyPair testKeys;

	/** A game built on the engine; the key, when the test sets one, is the test's own. */
	public static class TestGame extends CustomMainActivity {
		/**
		 * Static so startGame can set it before Robolectric constructs the activity.
		 */
		static String key;
		/**
		 * These lists record what the engine's callbacks hand the game, for the assertions to
		 * read.
		 */
		final List<Inventory> inventories = new ArrayList<>();
		final List<Purchase> bought = new ArrayList<>();

		@Override
		public String getIABPublicKey() {
			// A null key falls back to the engine's own key.
			return key != null ? key : super.getIABPublicKey();
		}

		@Override
		public void onGetIABInventory(Inventory inventory) {
			inventories.add(inventory);
		}

		@Override
		public void onBuyIABProductSuccess(Purchase purchase) {
			bought.add(purchase);
		}
	}

	@BeforeClass
	public static void makeKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		testKeys = generator.generateKeyPair();
	}

	private static TestGame startGame(boolean withTestKey) {
		TestDevice.installMedia();
		TestGame.key = withTestKey ? Base64.encodeToString(testKeys.getPublic().getEncoded(), Base64.NO_WRAP) : null;
		return Robolectric.buildActivity(TestGame.class).setup().get();
	}

	/**
	 * Queries the service directly, not through IabHelper, so the check sees the service's own
	 * list of owned skus without any signature check. A RemoteException fails the test.
	 */
	private static boolean owns(BillingServiceStandIn service, String sku) {
		try {
			return IInAppBillingService.Stub.asInterface(service.onBind(null)).getPurchases(3, "com.pelvario.engine", "inapp", null)
					.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(sku);
		} catch (RemoteException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Holds only the two fields Purchase reads. The sku and token are not escaped, so they must be
	 * plain text.
	 */
	private static String purchaseData(String sku, String token) {
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
	}

	/**
	 * Mirrors verifyPurchase: SHA1withRSA over the UTF-8 bytes of the data, then base64.
	 */
	private static String sign(String data) throws Exception {
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(testKeys.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}

	/**
	 * RESPONSE_CODE 0 here lets a test replace it, as with code 6 below.
	 */
	private static Intent purchaseResult(String data, String signature) {
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Test
	public void setupFailsWithoutTheServiceAndSucceedsWithIt() {
		TestGame game = startGame(false);
		List<IabResult> results = new ArrayList<>();
		// No service is installed yet, so the failure is delivered synchronously and
		// results.get(0) exists without idling.
		new IabHelper(game, "").startSetup(results::add);
		assertTrue(results.get(0).isFailure());
		assertEquals("billing unavailable", results.get(0).getMessage());

		TestDevice.installBilling();
		new IabHelper(game, "").startSetup(results::add);
		// With the service installed, onServiceConnected runs only once the main looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(results.get(1).isSuccess());
	}

	@Test
	public void inventoryArrives16sAfterSetupWithVerifiedPurchasesOnly() throws Exception {
		BillingServiceStandIn service = TestDevice.installBilling();
		String gems = purchaseData("gems", "t1"), coins = purchaseData("coins", "t2");
		service.addOwnedPurchase(gems, sign(gems));
		// coins carries the signature of gems, so it fails verification and only gems reaches the
		// inventory.
		service.addOwnedPurchase(coins, sign(gems));
		TestGame game = startGame(true);

		// The test expects nothing by 15 s, even after a short sleep and idle that would let a
		// started query post. One more second brings the inventory.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.inventories.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestDevice.waitFor(() -> !game.inventories.isEmpty());
		List<Purchase> owned = game.inventories.get(0).getAllPurchases();
		assertEquals(1, owned.size());
		assertEquals("gems", owned.get(0).getSku());
	}

	@Test
	public void aPurchaseSignedWithTheGamesKeySucceedsAndOthersAreRefused() throws Exception {
		TestDevice.installBilling();
		String data = purchaseData("coins_100", "t3");
		for (boolean withTestKey : new boolean[] { true, false }) {
			TestGame game = startGame(withTestKey);
			game.buyIAPProduct("coins_100");
			// buyIAPProduct launches the buy intent under request code 101.
			assertEquals(101, shadowOf(game).getLastIntentSenderRequest().requestCode);
			// The result is fed back under code 101 and signed with the test key, so only the game
			// holding that key should record a purchase.
			game.onActivityResult(101, Activity.RESULT_OK, purchaseResult(data, sign(data)));
			// the engine's own key is empty: no purchase passes it
			assertEquals(withTestKey ? 1 : 0, game.bought.size());
		}
	}

	@Test
	public void unverifiedFailedAndCancelledPurchaseResultsFail() throws Exception {
		TestDevice.installBilling();
		TestGame game = startGame(true);
		String data = purchaseData("coins_100", "t4");
		// The signature is valid, but code 6 replaces 0, which gives "purchase failed".
		Intent failed = purchaseResult(data, sign(data)).putExtra("RESPONSE_CODE", 6);
		// The three answers are: a signature of other data, a service error, and no intent
		// delivered as RESULT_CANCELED.
		Intent[] answers = { purchaseResult(data, sign("{}")), failed, null };
		List<IabResult> results = new ArrayList<>();
		for (Intent answer : answers) {
			game.m_iabHelper.launchPurchaseFlow(game, "coins_100", 101, (result, purchase) -> results.add(result), "");
			// Code 102 does not match the pending 101. The call returns false and leaves the
			// listener in place for the call below.
			assertFalse(game.m_iabHelper.handleActivityResult(102, Activity.RESULT_OK, answer));
			// Each matching call clears the listener, so the next loop's launchPurchaseFlow must
			// set it again.
			assertTrue(game.m_iabHelper.handleActivityResult(101, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer));
		}
		assertEquals("purchase signature verification failed", results.get(0).getMessage());
		assertEquals("purchase failed", results.get(1).getMessage());
		assertEquals("purchase cancelled", results.get(2).getMessage());
		for (IabResult result : results) assertTrue(result.isFailure());
	}

	@Test
	public void consumingAnOwnedItemSucceedsAndAnUnownedOneFails() throws Exception {
		BillingServiceStandIn service = TestDevice.installBilling();
		String data = purchaseData("potion", "t5");
		service.addOwnedPurchase(data, sign(data));
		TestGame game = startGame(true);
		// Built from the same data, so it carries token t5 for consumption.
		Purchase potion = new Purchase(data);

		game.consumePurchaseProduct(potion);
		// The consume finishes off the test thread, so the test polls the service until potion is
		// no longer owned.
		TestDevice.waitFor(() -> !owns(service, "potion"));
		List<IabResult> again = new ArrayList<>();
		// A second consume of the same token is expected to fail now that the service no longer
		// owns it.
		game.m_iabHelper.consumeAsync(potion, (purchase, result) -> again.add(result));
		TestDevice.waitFor(() -> !again.isEmpty());
		assertTrue(again.get(0).isFailure());
	}
}
