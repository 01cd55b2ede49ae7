package com.lanvotec.yummywars.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.lanvotec.yummywars.external.Billing;
import com.lanvotec.yummywars.external.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

/**
 * Wraps the store's in-app billing service (version 3). Results go to the callbacks; the payment
 * server, not this class, decides whether a purchase is valid.
 */
public class PurchaseAdapter
{
	public static final int REQUEST_CODE = 10001;
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE = "inapp";

	private static PurchaseAdapter instance = new PurchaseAdapter();

	/**
	 * A callback that returns true has handled its product and leaves the list.
	 */
	public static List<PurchaseCallback> callbacks = new CopyOnWriteArrayList<PurchaseCallback>();

	private Activity _activity;
	private volatile IInAppBillingService service;
	private String pendingSku = "";

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = IInAppBillingService.Stub.asInterface(binder);
			Utils.Log("PurchaseAdapter connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public static PurchaseAdapter GetInstance(){
		return instance;
	}

	/**
	 * Binds the store's billing service. The app secret is not used here: purchases are checked on
	 * the payment server.
	 */
	public void Init(Activity activity, String appSecret){
		_activity = activity;
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		_activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Opens the store's purchase screen for the product, or reports PurchaseFailed at once when
	 * the store refuses or is not bound.
	 */
	public void purchaseItem(String sku, String payload){
		pendingSku = sku;
		IInAppBillingService store = service;
		if (store != null) {
			try {
				Bundle buy = store.getBuyIntent(API_VERSION, _activity.getPackageName(), sku, ITEM_TYPE, payload);
				PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
				if (buy.getInt("RESPONSE_CODE") == 0 && buyIntent != null) {
					_activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
					return;
				}
				Utils.Log("PurchaseAdapter.purchaseItem refused: " + buy.getInt("RESPONSE_CODE"));
			} catch (RemoteException | IntentSender.SendIntentException e) {
				Utils.Log("PurchaseAdapter.purchaseItem " + e);
			}
		}
		Failed(sku);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode != REQUEST_CODE) {
			return;
		}
		String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		if (resultCode == Activity.RESULT_OK && json != null && data.getIntExtra("RESPONSE_CODE", 0) == 0) {
			try {
				Purchase purchase = new Purchase(json, data.getStringExtra("INAPP_DATA_SIGNATURE"));
				for (PurchaseCallback callback : callbacks) {
					if (callback.PurchaseCompleted(purchase.getSku(), purchase.getDeveloperPayload(), purchase.getToken(), purchase.getOriginalJson(), purchase.getSignature())) {
						callbacks.remove(callback);
					}
				}
				return;
			} catch (JSONException e) {
				Utils.Log("PurchaseAdapter.onActivityResult bad purchase data");
			}
		}
		Failed(pendingSku);
	}

	private void Failed(String sku){
		for (PurchaseCallback callback : callbacks) {
			if (callback.PurchaseFailed(sku)) {
				callbacks.remove(callback);
			}
		}
	}

	/**
	 * Consumes the purchase off the main thread, so the product can be bought again.
	 */
	public void ConsumePurchase(final String token){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int response = service.consumePurchase(API_VERSION, _activity.getPackageName(), token);
					Utils.Log("PurchaseAdapter.ConsumePurchase " + response);
				} catch (RemoteException e) {
					Utils.Log("PurchaseAdapter.ConsumePurchase " + e);
				}
			}
		}).start();
	}

	/**
	 * Hands each purchase the store still holds for a product of Billing.ProductList to
	 * Billing.RestorePurchase.
	 */
	public void sendVerifyProductRequest(){
		IInAppBillingService store = service;
		if (store == null) {
			return;
		}
		try {
			Bundle owned = store.getPurchases(API_VERSION, _activity.getPackageName(), ITEM_TYPE, null);
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; owned.getInt("RESPONSE_CODE") == 0 && data != null && i < data.size(); i++) {
				Purchase purchase = new Purchase(data.get(i), signatures.get(i));
				if (Billing.ProductList.contains(purchase.getSku())) {
					Billing.GetInstance().RestorePurchase(purchase);
				}
			}
		} catch (RemoteException | JSONException e) {
			Utils.Log("PurchaseAdapter.sendVerifyProductRequest " + e);
		}
	}
}
