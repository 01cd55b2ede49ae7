/*
 * Sends one GET or POST request per instance on an AsyncTask and hands the result to an
 * HTTPCallback. In encoded mode, a POST body is passed through AES.Encrypt and sent as a single
 * data form field, and the reply is passed through AES.Decode. Otherwise, a JSON body is sent as
 * ordinary form fields and the reply is returned unchanged. Set callback before StartRequest; it
 * is invoked from the worker thread, because parsing happens in doInBackground and onPostExecute
 * does nothing.
 */
package com.lanvotec.yummywars.http;

import android.os.AsyncTask;

import com.lanvotec.yummywars.external.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTPAdapter {
	public HTTPCallback callback = null;
	private String _url;
	private String _jsonPost;
	private String _method = "GET";
	private boolean _encoded = false;

	public HTTPAdapter(String link, String method, String json, boolean encode) {
		_encoded = encode;
		_jsonPost = json;
		_method = method;
		_url = link;

	}

	public void StartRequest() {
		Utils.Log("Request: " + _url + "; " + _jsonPost);
		// When offline, the failure is reported at once on the calling thread and no task is
		// started.
		if (NetworkStateChecker.isOnline())
			new HTTPRequestAsync().execute();
		else {
			Utils.Log("Request.Error.NoConnection");
			Error();
		}

	}

	private void ParseResponce(String responceText) {
		Utils.Log("Responce: " + responceText);
		// An empty body counts as a failure in every mode.
		if (responceText.equals("")) {
			Error();
		} else {

			if (!_encoded) {
				Succesed(responceText);
			} else if (_method.equals("GET")) {
				// Encoded GET replies are decoded as a whole, with no JSON wrapper.
				String decoded = AES.Decode(responceText);

				Succesed(decoded);

			} else
				try {

					// An encoded POST reply must be JSON with success equal to 1, and only its
					// data string is decoded; for example, {"success":1,"data":X} yields
					// AES.Decode(X). Anything else, including invalid JSON, reports failure.
					JSONObject json = new JSONObject(responceText);
					int success = json.getInt("success");
					if (success == 1) {
						String data = json.getString("data");
						String decoded = AES.Decode(data);
						Utils.Log("Responce decoded: " + decoded);
						Succesed(decoded);

					} else {
						Error();
					}

				} catch (JSONException e) {
					Error();
				}
		}

	}

	private void Succesed(String text) {
		if (callback != null) {
			callback.onRequsetSucceded(text);
		}
	}

	private void Error() {
		Utils.Log("Responce ERROR");
		if (callback != null) {
			callback.onRequestFailed();
		}
	}

	class HTTPRequestAsync extends AsyncTask<String, String, String> {
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpResponse response = null;
				if (_method.equals("GET")) /* GET REQUEST */
				{
					Utils.Log("HTTP.GET.Request :"+_url);
					HttpGet httpget = new HttpGet(_url);
					response = httpclient.execute(httpget);
				} else /* POST REQUEST */
				{
					Utils.Log("HTTP.POST.Request :"+_url);
					HttpPost httppost = new HttpPost(_url);

					if (_encoded) {// encoded request
						Utils.Log("HTTP.POST.Encoded :"+_jsonPost);
						String ecryptedData = AES.Encrypt(_jsonPost);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
								1);
						nameValuePairs.add(new BasicNameValuePair("data",
								ecryptedData));
						httppost.setEntity(new UrlEncodedFormEntity(
								nameValuePairs));

					} else if (!_jsonPost.equals("")) { // default request
						// Each top-level key becomes one form field, with values read through
						// getString; for example, {"a":1} is sent as a=1. An empty body string
						// sends no entity.
						try {

							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
							JSONObject json = new JSONObject(_jsonPost);
							Iterator<String> keys = json.keys();
							while (keys.hasNext()) {
								String key = keys.next();
								String val = json.getString(key);
								nameValuePairs.add(new BasicNameValuePair(key,
										val));
								Utils.Log("HTTP.POST.Pair: "+key+"-"+ val);
							}
							httppost.setEntity(new UrlEncodedFormEntity(
									nameValuePairs, "UTF-8"));
						} catch (JSONException e) {
							Utils.Log("ERROR:JSONException " + e.getMessage());
							Error();
							// Returns here so the request is never sent after a parse failure has
							// been reported.
							return null;
						}

					}

					response = httpclient.execute(httppost);
				}
				// The body is read and parsed whatever the HTTP status code is; only the body text
				// decides success.
				if (response != null) {
					String responseText = EntityUtils.toString(response.getEntity());
					ParseResponce(responseText);
				} else {
					Utils.Log("ERROR:response Null");
					Error();
				}
			} catch (ClientProtocolException e) {
				Utils.Log("ERROR:ClientProtocolException " + e.getMessage());
				Error();
			} catch (UnsupportedEncodingException e) {
				Utils.Log("ERROR:UnsupportedEncodingException "
						+ e.getMessage());
				Error();
			} catch (IOException e) {
				Utils.Log("ERROR:IOException " + e.getMessage());
				Error();
			}

			return null;
		}

		protected void onPostExecute(String result) {

		}
	}

}
