/*
 * Stand-in for the game's payment server: a small HTTP server on this machine at the address of
 * the payment_check_api setting. It takes the form field "data", decrypts it with the project's
 * AES and answers whether the receipt holds together: rawData's productId is product_id, its
 * purchaseToken is purchase_data, and transaction_id is the MD5 of that token. It checks no real
 * payment.
 */
package com.lanvotec.yummywars;

import com.lanvotec.yummywars.external.Utils;
import com.lanvotec.yummywars.http.AES;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentServer implements HttpHandler
{
	public static HttpServer Start() throws IOException {
		URL api = new URL(Config.GetPaymentCheckApi());
		HttpServer server = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
		server.createContext(api.getPath(), new PaymentServer());
		server.start();
		return server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String data = Host.Params(exchange).get("data");
		String receipt = data == null ? "" : AES.Decode(data);
		try {
			JSONObject answer = new JSONObject().put("success", receipt.isEmpty() ? 0 : 1);
			if (!receipt.isEmpty()) {
				answer.put("data", AES.Encrypt(new JSONObject().put("status", Check(receipt)).toString()));
			}
			Host.Reply(exchange, answer.toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	static int Check(String receipt) {
		try {
			JSONObject json = new JSONObject(receipt);
			JSONObject raw = new JSONObject(json.getString("rawData"));
			String token = json.getString("purchase_data");
			boolean holds = raw.getString("productId").equals(json.getString("product_id"))
					&& raw.getString("purchaseToken").equals(token)
					&& Utils.md5(token).equals(json.getString("transaction_id"));
			return holds ? 1 : 0;
		} catch (JSONException e) {
			return 0;
		}
	}
}
