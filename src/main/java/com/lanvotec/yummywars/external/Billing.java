/*
 * Starts store purchases through PurchaseAdapter, checks each completed or restored purchase with
 * a payment server over an encoded POST, and reports the outcome to the game through
 * GameInterface. BuyProduct registers a per-product PurchaseCallback before launching the
 * purchase. A completion then flows into VerifyProduct, whose HTTP callback reports success,
 * restore or failure, and consumes the purchase only after the server answers status 1. Init must
 * run once MainActivity._activity is set, because ReInit reuses the activity that Init stores in
 * the shared static field.
 */
package com.lanvotec.yummywars.external;

import android.app.Activity;
import android.content.Intent;

import com.lanvotec.yummywars.Config;
import com.lanvotec.yummywars.GameInterface;
import com.lanvotec.yummywars.MainActivity;
import com.lanvotec.yummywars.http.HTTPAdapter;
import com.lanvotec.yummywars.http.HTTPCallback;
import com.lanvotec.yummywars.inapp.Purchase;
import com.lanvotec.yummywars.inapp.PurchaseAdapter;
import com.lanvotec.yummywars.inapp.PurchaseCallback;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Billing
{
	public static List<String> ProductList = Arrays.asList(
		 "com.destinygames.yummy20.coins200",
		 "com.destinygames.yummy20.coins1100",
		 "com.destinygames.yummy20.coins2500",
		 "com.destinygames.yummy20.coins7500",
		 "com.destinygames.yummy20.coins20000",
		 "com.destinygames.yummy20.coins99999",
		 "com.destinygames.yummy20.coins1100_promo",
		 "com.destinygames.yummy20.coins2500_promo",
		 "com.destinygames.yummy20.startbig_forever",
		 "com.destinygames.yummy20.tickets4",
		 "com.destinygames.yummy20.tickets22",
		 "com.destinygames.yummy20.tickets120",
		 "com.destinygames.yummy20.chests_boss1",
		 "com.destinygames.yummy20.chests_boss2",
		 "com.destinygames.yummy20.chests_gold",
		 "com.destinygames.yummy20.chests_metal",
		 "com.destinygames.yummy20.chests_wood");
	
	private static Billing 	instance 		= new Billing();
	/**
	 * Static so that the static ReInit can reach it; it stays null until Init has run.
	 */
	private static Activity _activity 		= null;
	
	public static Billing GetInstance(){
		return instance;
	}
	
	public void Init(){
		_activity = MainActivity._activity;
		PurchaseAdapter.GetInstance().Init(_activity,Config.GetAppSecret());
	}
	
	public static void ReInit(){
		PurchaseAdapter.GetInstance().Init(_activity,Config.GetAppSecret());
	}
	
	public void BuyProduct(String productId){
		Utils.Log("PurchaseAdapter.BuyProduct: " + productId);
		// The callback sees events for any product, so it acts and returns true only when the
		// event names this productId; events for other products return false and are left alone.
		PurchaseAdapter.callbacks.add(new PurchaseCallback(){
			@Override
			public boolean PurchaseCompleted(String product,String payload, String token,String rawData, String signature) {
				boolean result = false;
				if(productId.equals(product) ){
					Utils.Log("PurchaseAdapter.callbacks.PurchaseCompleted");
					VerifyProduct(productId,payload,token,rawData,signature,false);
					result = true;
				}
				return result;
			}
			@Override
			public boolean PurchaseFailed(String product) {
				boolean result = false;
				if(productId.equals(product) ){
					Utils.Log("PurchaseAdapter.callbacks.PurchaseFailed");
					GetInstance().PurchaseFailed(product);
					result = true;
				}
				return result;
			}
		
		});
		// The callback is registered before the purchase starts, so a result coming back from the
		// store already finds it in the list.
		PurchaseAdapter.GetInstance().purchaseItem(productId, Config.GetInappPayload());
	}
	/**
	 * restore chooses between the restored and succeeded reports and suppresses failure reports
	 * for network and parse errors; a server status other than 1 is still reported as a failure in
	 * both modes.
	 */
	private void VerifyProduct(final String product,String payload,final String token,String rawData,String signature, final boolean restore){
		Utils.Log("Billing.VerifyProduct: " + product);
			JSONObject json = new JSONObject();
			try {
				json.put("transaction_id", Utils.md5(token));
				json.put("device_id", Config.GetDeviceId());
				json.put("user_id", Config.GetUserId());
				json.put("purchase_data", token);
				json.put("product_id", product);
				// purchase_id carries the same product id as product_id.
				json.put("purchase_id", product);
				json.put("platform", Config.GetPlatformName());
				json.put("signature", signature);
				json.put("payload", payload);
				json.put("rawData", rawData);
				Utils.Log("Billing.VerifyProduct.JSON : " +json.toString());
				
				// The final true makes HTTPAdapter encrypt the body into one data field and unwrap
				// a success/data reply, so responce below is the decoded data text.
				HTTPAdapter request = new HTTPAdapter(Config.GetPaymentCheckApi(), "POST", json.toString(),true); 
				request.callback = new HTTPCallback(){
					@Override
					public void onRequsetSucceded(String responce) {
						Utils.Log("Billing.VerifyProduct onRequsetSucceded: " + responce);
						try {
							JSONObject json = new JSONObject(responce);
							int status = json.getInt("status");

							// Only status 1 counts as verified; any other number reports failure,
							// and a missing or non-numeric status throws into the JSONException
							// branch.
							if(status==1){
								if(!restore){
									PurchaseSucceded(product);
								}
								else
								{
									PurchaseRestored(product);
								}
								
								// Consumed only after the server confirms, so a purchase the
								// server rejects or never answers is left unconsumed.
								PurchaseAdapter.GetInstance().ConsumePurchase(token);
							}
							else
							{
								PurchaseFailed(product);
							}
							Utils.Log("Billing.VerifyProduct Parsed: " + status);
						} catch (JSONException e) {
							Utils.Log("Billing.VerifyProduct JSONException");
							if(!restore){
								PurchaseFailed(product);
							}
						}
					}
					@Override
					public void onRequestFailed() {
						Utils.Log("Billing.VerifyProduct onRequestFailed");
						if(!restore){
							PurchaseFailed(product);
						}
					}
				};
				request.StartRequest();
		
			} catch (JSONException e) {
				Utils.Log("Billing.VerifyProduct JSONException");
				if(!restore){
					PurchaseFailed(product);
				}
			}
	}
	
	private void PurchaseSucceded(String sku){
		GameInterface.Send_PurchaseSucceded(sku);
	}
	
	private void PurchaseRestored(String sku){
		GameInterface.Send_PurchaseRestored(sku);
	}
	
	private void PurchaseFailed(String sku){
		GameInterface.Send_PurchaseFailed(sku);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		PurchaseAdapter.GetInstance().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A null purchase is ignored; otherwise its stored fields are verified again with restore set
	 * to true.
	 */
	public void RestorePurchase(Purchase purchase) {
		if(purchase!=null){
			Utils.Log("Billing.RestorePurchase "+ purchase.getSku());
			VerifyProduct(purchase.getSku(),purchase.getDeveloperPayload(),purchase.getToken(),purchase.getOriginalJson(),purchase.getSignature(),true);
		}
	}

	public static void VerifyItems() {
		PurchaseAdapter.GetInstance().sendVerifyProductRequest();
	}
}
