/*
 * Own records each purchase under its token in a concurrent map. getBuyIntent owns the product
 * before the screen answers, getPurchases lists what is held, and consumePurchase removes it.
 */
package com.lanvotec.yummywars;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;

/**
 * The store set to paid, for the tests alone: each buy goes through, and the purchase is held until
 * it is consumed. Its purchase screen answers with screenAnswer.
 */
class PaidStore extends PlayStore
{
	final Map<String, String> owned = new ConcurrentHashMap<String, String>();
	/**
	 * Set by each getBuyIntent; tests pass it to onActivityResult as the screen's result.
	 */
	Intent screenAnswer;

	String Own(String sku) {
		// The count keeps tokens apart: two buys of product X give purchase-X-0 and then
		// purchase-X-1.
		String token = "purchase-" + sku + "-" + owned.size();
		String json = String.format("{\"orderId\":\"GPA.%s\",\"productId\":\"%s\",\"purchaseToken\":\"%s\",\"developerPayload\":\"inapp-payload\"}", token, sku, token);
		owned.put(token, json);
		return json;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		screenAnswer = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", Own(sku)).putExtra("INAPP_DATA_SIGNATURE", "signed");
		Bundle buy = Response(0);
		buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		return buy;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle purchases = super.getPurchases(apiVersion, packageName, type, continuationToken);
		// One signature per owned purchase keeps the two lists the same length, since purchases
		// are paired with signatures by index.
		purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST").addAll(owned.values());
		for (int i = 0; i < owned.size(); i++) {
			purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("signed");
		}
		return purchases;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		// Returns 0 when the token was held and removed, and ITEM_NOT_OWNED otherwise.
		return owned.remove(purchaseToken) != null ? 0 : ITEM_NOT_OWNED;
	}
}
