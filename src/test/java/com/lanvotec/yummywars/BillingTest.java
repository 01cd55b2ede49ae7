/*
 * Runs the billing flow through Billing and the app's activity against the test stores that Host
 * starts: a refused buy, a confirmed and consumed buy, a restore the server refuses, and the
 * restore of owned purchases. It also drives HTTPAdapter against a local HTTP server and checks
 * AES round trips. The purchase tests join the messages Host.Settle returns with commas and
 * compare them with GameInterface's JSON form.
 */
package com.lanvotec.yummywars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.lanvotec.yummywars.external.Billing;
import com.lanvotec.yummywars.http.AES;
import com.lanvotec.yummywars.http.HTTPAdapter;
import com.lanvotec.yummywars.http.HTTPCallback;
import com.lanvotec.yummywars.inapp.Purchase;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class BillingTest
{
	/**
	 * Must be in Billing.ProductList, because verifyItemsRestoresOwnedPurchases expects it to be
	 * restored while an unlisted product is skipped.
	 */
	private static final String SKU = "com.destinygames.yummy20.coins200";

	@Test
	public void buyingFromTheUnpaidStoreFails() throws Exception {
		Host.Start(new PlayStore());
		Billing.GetInstance().BuyProduct(SKU);
		assertEquals("[\"Send_PurchaseFailed\",\"" + SKU + "\"]", String.join(",", Host.Settle()));
	}

	@Test
	public void aPaidPurchaseSucceedsOnceTheServerConfirmsItAndIsConsumed() throws Exception {
		PaidStore store = new PaidStore();
		Host.Start(store);
		Billing.GetInstance().BuyProduct(SKU);
		// Robolectric's shadow records the request code that startIntentSenderForResult used;
		// passing it back with the store's answer plays the purchase screen closing.
		int requestCode = shadowOf(Host.activity).getLastIntentSenderRequest().requestCode;
		Host.activity.onActivityResult(requestCode, Activity.RESULT_OK, store.screenAnswer);
		assertEquals("[\"Send_PurchaseSucceded\",\"" + SKU + "\"]", String.join(",", Host.Settle()));
		// owned empties only once consumePurchase has received this purchase's token.
		assertTrue(store.owned.isEmpty());
	}

	@Test
	public void aReceiptTheServerRefusesFailsAndIsKeptWithTheStore() throws Exception {
		PaidStore store = new PaidStore();
		Host.Start(store);
		// The receipt names another product than the store's purchase data.
		Billing.GetInstance().RestorePurchase(new Purchase(store.Own(SKU), "signed") {
			@Override
			public String getSku() { return "com.destinygames.yummy20.coins99999"; }
		});
		assertEquals("[\"Send_PurchaseFailed\",\"com.destinygames.yummy20.coins99999\"]", String.join(",", Host.Settle()));
		// A refused receipt is not consumed, so the one owned purchase is still held.
		assertEquals(1, store.owned.size());
	}

	@Test
	public void verifyItemsRestoresOwnedPurchases() throws Exception {
		PaidStore store = new PaidStore();
		store.Own(SKU);
		store.Own("not.in.the.product.list");
		Host.Start(store);
		Billing.VerifyItems();
		assertEquals("[\"Send_PurchaseRestored\",\"" + SKU + "\"]", String.join(",", Host.Settle()));
		// Two purchases were owned; only the listed product is restored and consumed, which leaves
		// the unlisted one: 2 - 1 = 1.
		assertEquals(1, store.owned.size());
	}

	@Test
	public void httpAdapterBranches() throws Exception {
		Host.Start(new PlayStore());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Echoes the query without "body=", so each URL chooses its own response, and a URL with
		// an empty body gets an empty reply.
		server.createContext("/", exchange -> Host.Reply(exchange, exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery().replace("body=", "")));
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/?body=";
		try {
			assertEquals("ok plain", Request(url + "plain", "GET", false));
			// With encoded set, a GET response is read as AES text and handed on decrypted.
			assertEquals("ok secret", Request(url + URLEncoder.encode(AES.Encrypt("secret"), "UTF-8"), "GET", true));
			// An encoded POST expects a JSON envelope with success 1 and the encrypted payload in
			// data.
			assertEquals("ok {\"status\":1}", Request(url + URLEncoder.encode("{\"success\":1,\"data\":\"" + AES.Encrypt("{\"status\":1}") + "\"}", "UTF-8"), "POST", true));
			assertEquals("failed", Request(url + URLEncoder.encode("{\"success\":0}", "UTF-8"), "POST", true));
			assertEquals("failed", Request(url, "GET", false));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aesRoundTripsAndRefusesForeignText() throws Exception {
		Host.Start(new PlayStore());
		String encrypted = AES.Encrypt("{\"status\":1}");
		assertEquals("{\"status\":1}", AES.Decode(encrypted));
		assertTrue(!encrypted.contains("status"));
		// Valid Base64 that is not ciphertext under this key decodes to "".
		assertEquals("", AES.Decode("bm90IGVuY3J5cHRlZA=="));
		assertEquals("", AES.Decode("not base64 at all!"));
	}

	/**
	 * Runs one request and settles up to 20 times until a callback has fired; it returns "" if
	 * neither callback fired.
	 */
	private static String Request(String url, String method, boolean encoded) {
		final List<String> results = new ArrayList<String>();
		HTTPAdapter request = new HTTPAdapter(url, method, "{}", encoded);
		request.callback = new HTTPCallback() {
			public void onRequsetSucceded(String responce) { results.add("ok " + responce); }
			public void onRequestFailed() { results.add("failed"); }
		};
		request.StartRequest();
		for (int i = 0; i < 20 && results.isEmpty(); i++) {
			Host.Settle();
		}
		return String.join(",", results);
	}
}
