/*
 * Tests the GOOGLEPAY commands against an in-process billing service and a local verify server.
 * bindBilling registers Billing so that the app's bind to the billing intent receives it; Billing
 * records requested SKU pages, buys and consumed tokens, and serves the owned purchases.
 * startServer answers each POST with the status and answer fields, which a test sets before the
 * request. Flow: placeOrder saves the verify URL and requests a buy intent; the result arrives
 * through onActivityResult, the receipt is posted to the verify URL, and each token line of the
 * response is consumed. At start, owned purchases are swept using the saved URL.
 */
package com.tordetix.scryer.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.sun.net.httpserver.HttpServer;
import com.tordetix.scryer.Launcher;
import com.tordetix.scryer.MainActivity;
import com.tordetix.scryer.ScryerJNI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
	/** A billing service in this process, as the Play Store's would answer. */
	static class Billing extends IInAppBillingService.a_2 {
		/**
		 * Lists that await polls from the test thread while other threads write them are
		 * copy-on-write; owned is a plain ArrayList because putStringArrayList needs one, and it
		 * is filled before start.
		 */
		final List<List<String>> skuPages = new CopyOnWriteArrayList<List<String>>();
		final List<String> bought = new CopyOnWriteArrayList<String>();
		final List<String> consumed = new CopyOnWriteArrayList<String>();
		final ArrayList<String> owned = new ArrayList<String>();

		/**
		 * 0 is the interface's "supported" answer, so billing becomes ready.
		 */
		public int a(int apiVersion, String packageName, String type) {
			return 0;
		}

		/**
		 * owned serves as both the item and the data list, so each purchase string is its own
		 * receipt; each signature is "sig:" plus the data, and with no continuation token there is
		 * a single page.
		 */
		public Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle purchases = new Bundle();
			purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", owned);
			purchases.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
			ArrayList<String> signatures = new ArrayList<String>();
			for (String purchase : owned)
				signatures.add("sig:" + purchase);
			purchases.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return purchases;
		}

		/**
		 * Records the SKU and answers RESPONSE_CODE 0 with a buy PendingIntent; recent Android
		 * versions require a mutability flag such as FLAG_IMMUTABLE.
		 */
		public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			bought.add(sku);
			Bundle buy = new Bundle();
			buy.putInt("RESPONSE_CODE", 0);
			buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
			return buy;
		}

		/**
		 * Records each consumed token and reports success with 0.
		 */
		public int b(int apiVersion, String packageName, String purchaseToken) {
			consumed.add(purchaseToken);
			return 0;
		}

		/**
		 * Records each requested page, so the paging can be checked; every SKU gets price "$0.99"
		 * and the title "Gem " plus its id.
		 */
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
			skuPages.add(skus);
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skus)
				details.add("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"$0.99\",\"title\":\"Gem " + sku
						+ "\",\"description\":\"\",\"price_amount_micros\":\"990000\",\"price_currency_code\":\"USD\"}");
			Bundle answer = new Bundle();
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}
	}

	/** The game's verify server: records each POST and answers with status and body. */
	HttpServer server;
	/**
	 * Each entry is the path, a space, then the POST body.
	 */
	final List<String> posts = new CopyOnWriteArrayList<String>();
	/**
	 * The status and body the verify endpoint answers with; tests change them before posting.
	 */
	int status = 200;
	String answer = "";

	String startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/verify", exchange -> {
			posts.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			// With an empty answer, a length of 0 makes HttpServer use chunked encoding, and
			// closing the stream ends the body.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The app posts role and server as form fields ahead of receipt and signature, as the
		// expected posts show.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/verify?role=r1&server=s1";
	}

	@After
	public void stopServer() {
		// server stays null in tests that never start it.
		if (server != null)
			server.stop(0);
	}

	/**
	 * Must run before Launcher.start, because billing binds at startup, as the isReady check after
	 * start shows.
	 */
	static Billing bindBilling() {
		Billing billing = new Billing();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "BillingService";
		// The resolve info lets the package manager match the bind intent, and the next call hands
		// billing back as the bound binder.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "BillingService"), billing);
		return billing;
	}

	static Intent purchaseResult(int responseCode, String data) {
		// Signs the result as "sig:" plus the data, matching Billing's signatures.
		return new Intent().putExtra("RESPONSE_CODE", responseCode).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "sig:" + data);
	}

	@Test
	public void withoutBillingServiceTheOrderFailsUnpaid() throws Exception {
		MainActivity activity = Launcher.start();
		// Newline-separated arguments: the verify URL, then r1, s1 and the SKU.
		assertEquals("true", ScryerJNI.handleCommand("GOOGLEPAY:placeOrder", "http://127.0.0.1:1/verify?a=1\nr1\ns1\ngem_10"));
		// The URL is saved even when billing is not ready; a later start's sweep reads this file.
		assertEquals("http://127.0.0.1:1/verify?a=1", new String(Files.readAllBytes(new File(activity.getFilesDir(), "verify_receipt_url.dat").toPath()), "UTF-8"));
		assertEquals("GooglePlay service is not ready.", ShadowToast.getTextOfLatestToast());
		// Index 1 skips the message start sends.
		assertEquals("ScryerEventReceiver partnerEvent 30012", Launcher.sent().get(1));
		// "???" answers price and title requests for items whose details never arrived.
		assertEquals("???", ScryerJNI.handleCommand("GOOGLEPAY:getItemLocalPrice", "gem_10"));
		assertEquals("???", ScryerJNI.handleCommand("GOOGLEPAY:getItemLocalTitle", "gem_10"));
		assertEquals("true", ScryerJNI.handleCommand("GOOGLEPAY:supportLocalPrice", ""));
		assertEquals("true", ScryerJNI.handleCommand("GOOGLEPAY:requireOrderID", ""));
	}

	@Test
	public void itemPricesAreFetchedInPagesOfTen() throws Exception {
		final Billing billing = bindBilling();
		Launcher.start();
		assertTrue(IabHelperV3.isReady());
		// The empty entries are skipped, which leaves 11 ids: one page of 10 and one of 1.
		ScryerJNI.handleCommand("GOOGLEPAY:requestItemPrices", "g0,,g1,g2,g3,g4,g5,g6,g7,g8,g9,g10,");
		// Details arrive asynchronously, so the test waits until the last page's title is known.
		Launcher.await(() -> !ScryerJNI.handleCommand("GOOGLEPAY:getItemLocalTitle", "g10").equals("???"));
		assertEquals(Arrays.asList(Arrays.asList("g0", "g1", "g2", "g3", "g4", "g5", "g6", "g7", "g8", "g9"), Collections.singletonList("g10")), billing.skuPages);
		assertEquals("$0.99", ScryerJNI.handleCommand("GOOGLEPAY:getItemLocalPrice", "g3"));
		assertEquals("Gem g3", ScryerJNI.handleCommand("GOOGLEPAY:getItemLocalTitle", "g3"));
		assertEquals("???", ScryerJNI.handleCommand("GOOGLEPAY:getItemLocalPrice", "g11"));
	}

	@Test
	public void purchaseResultsAreReportedAndVerifiedReceiptsConsumed() throws Exception {
		final Billing billing = bindBilling();
		MainActivity activity = Launcher.start();
		// Body lines "tok-1", "" and " tok-2 ": the blank line is skipped and the spaces are
		// trimmed, so two tokens are consumed.
		answer = "tok-1\n\n tok-2 \n";
		String verifyURL = startServer();
		ScryerJNI.handleCommand("GOOGLEPAY:placeOrder", verifyURL + "\nr1\ns1\ngem_10");
		assertEquals(Collections.singletonList("gem_10"), billing.bought);
		// The buy intent is launched for a result with IabHelperV3.REQUEST_CODE.
		assertEquals(IabHelperV3.REQUEST_CODE, shadowOf(activity).getLastIntentSenderRequest().requestCode);

		// A canceled result, a result with response code 7, and a success: only the success is
		// posted, and each result sends its own message.
		shadowOf(activity).callOnActivityResult(IabHelperV3.REQUEST_CODE, Activity.RESULT_CANCELED, null);
		shadowOf(activity).callOnActivityResult(IabHelperV3.REQUEST_CODE, Activity.RESULT_OK, purchaseResult(7, "{\"orderId\":\"o1\"}"));
		shadowOf(activity).callOnActivityResult(IabHelperV3.REQUEST_CODE, Activity.RESULT_OK, purchaseResult(0, "{\"orderId\":\"o2\"}"));
		Launcher.await(() -> billing.consumed.size() == 2);
		assertEquals(Arrays.asList("tok-1", "tok-2"), billing.consumed);
		// receipt and signature are URL-encoded, so '{' becomes %7B and ':' becomes %3A.
		assertEquals(Collections.singletonList("/verify role=r1&server=s1&receipt=%7B%22orderId%22%3A%22o2%22%7D&signature=sig%3A%7B%22orderId%22%3A%22o2%22%7D"), posts);
		assertEquals(Arrays.asList("ScryerEventReceiver partnerEvent 30013", "ScryerEventReceiver partnerEvent 30012",
				"ScryerEventReceiver partnerEvent 30011"), Launcher.sent().subList(1, 4));
	}

	@Test
	public void aRefusedReceiptIsNotConsumed() throws Exception {
		final Billing billing = bindBilling();
		MainActivity activity = Launcher.start();
		// A 403 answer means the token in the body is not consumed.
		status = 403;
		answer = "tok-1\n";
		ScryerJNI.handleCommand("GOOGLEPAY:placeOrder", startServer() + "\nr1\ns1\ngem_10");
		shadowOf(activity).callOnActivityResult(IabHelperV3.REQUEST_CODE, Activity.RESULT_OK, purchaseResult(0, "{\"orderId\":\"o3\"}"));
		Launcher.await(() -> posts.size() == 1);
		// Gives a consume call time to happen after the post, so the empty list is meaningful.
		Thread.sleep(200);
		assertEquals(Collections.emptyList(), billing.consumed);
	}

	@Test
	public void theSweepVerifiesOwnedPurchasesWithTheSavedURL() throws Exception {
		final Billing billing = bindBilling();
		// Owned purchases exist before start, so the startup sweep finds them.
		billing.owned.addAll(Arrays.asList("p1", "p2"));
		answer = "swept\n";
		// Writes the saved URL as placeOrder would, before start reads it.
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "verify_receipt_url.dat").toPath(), startServer().getBytes("UTF-8"));
		Launcher.start();
		Launcher.await(() -> billing.consumed.size() == 2);
		// Each owned purchase is posted with its own data and "sig:" signature, and each "swept"
		// answer is consumed, which gives 2 consumes.
		assertEquals(Arrays.asList("/verify role=r1&server=s1&receipt=p1&signature=sig%3Ap1", "/verify role=r1&server=s1&receipt=p2&signature=sig%3Ap2"), posts);
	}
}
