/*
 * Parses the store JSON once in the constructor and keeps the raw JSON and the signature
 * unchanged, so both can be sent on for checking.
 */
package com.lanvotec.yummywars.inapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store purchase: the store's purchase JSON and its signature.
 */
public class Purchase
{
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String developerPayload;
	private final String token;

	public Purchase(String json, String signature) throws JSONException {
		JSONObject purchase = new JSONObject(json);
		this.originalJson = json;
		this.signature = signature;
		// getString throws JSONException when productId or purchaseToken is missing, so no
		// Purchase is built without them.
		this.sku = purchase.getString("productId");
		// optString gives "" when the payload is absent.
		this.developerPayload = purchase.optString("developerPayload");
		this.token = purchase.getString("purchaseToken");
	}

	public String getSku(){ return sku; }
	public String getDeveloperPayload(){ return developerPayload; }
	public String getToken(){ return token; }
	public String getOriginalJson(){ return originalJson; }
	public String getSignature(){ return signature; }
}
