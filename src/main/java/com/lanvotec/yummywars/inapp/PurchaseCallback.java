package com.lanvotec.yummywars.inapp;

/**
 * Told of each store result; returns true when it handled that product, and then leaves
 * PurchaseAdapter.callbacks.
 */
public interface PurchaseCallback
{
	boolean PurchaseCompleted(String product, String payload, String token, String rawData, String signature);
	boolean PurchaseFailed(String product);
}
