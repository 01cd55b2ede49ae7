/*
 * Picks the host with the lowest ping from a semicolon-separated list passed in from native code
 * and reports it to the game. GetBestHost resets shared static counters and creates a Handler,
 * then PingThread starts one thread per host. Each thread runs the system ping once and posts its
 * result to the Handler. The Handler keeps the best time; after the last reply it sends the best
 * host on the UI thread and clears itself so a new round may begin.
 */
package com.lanvotec.yummywars.external;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanvotec.yummywars.GameInterface;
import com.lanvotec.yummywars.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PingMng { 

    final static String tagDelay = "dalay"; 
    final static String tagHost = "host"; 

    /**
     * Non-null while a round is running; PingThread dereferences it, so pings must be started
     * through GetBestHost.
     */
    static  Handler pingHandler = null; 
	static int hostCounts = 0;
	static int hostHandled = 0;
	
	/**
	 * 40000 stands for no reply; a host must come in below it to be chosen.
	 */
	static float hostBestPing = 40000.0f;
	static String hostBestHost = "";

	public static void ProcessPingFromNative(String hostListString){
		// Hosts are separated by semicolons; for example, "a;b" gives two hosts.
		String[] hostList = hostListString.split(";");
		Log.v("AndroidLog", "PingMng.NRecieve_HandleChooseBestHost"+hostListString);
		GetBestHost(hostList);
	}

	public static void GetBestHost(String[] hostList){

		// a ping round already in progress is not restarted
		if(pingHandler==null){
			hostCounts = hostList.length;
			hostHandled = 0;
			hostBestHost = "";
			hostBestPing = 40000.0f;

			// Created on the calling thread, so handleMessage and the counter updates run on that
			// thread's Looper; a thread without a Looper cannot start a round.
			pingHandler = new Handler() { 
				@Override 
				public void handleMessage(Message msg) {  
					String host = msg.getData().getString(tagHost); 
					String delay = msg.getData().getString(tagDelay); 
					float fDelay = 40000.0f;

					if ( delay!=null && delay.length()>0 ){ 
						fDelay = Float.parseFloat(delay);
					}

					// A failed host keeps 40000, which is not below the starting best, so if every
					// host fails the reported host is the empty string.
					if(fDelay<hostBestPing){
						hostBestPing = fDelay;
						hostBestHost = host;
					}

					Log.d("AndroidLog", "Ping."+host+"-"+fDelay);
					hostHandled ++;
					if(hostHandled==hostCounts)
					{
						Log.d("AndroidLog", "Ping.Done");
						Log.d("AndroidLog", "Ping.Best: "+hostBestHost);
						
						MainActivity._activity.runOnUiThread(new Runnable() {

							public void run() {
									GameInterface.Send_SetBestHost(hostBestHost); 
							}
						});
						
						pingHandler = null;
					}
				} 
			};

			for (String host : hostList) {
				PingThread(host);
			}
		}
	} 
	public static void PingThread(final String host){
		Thread t = new Thread(new Runnable() { 
			@Override 
			public void run() { 

				String delay = Ping(host);

				// message object 
				Message msgObj = pingHandler.obtainMessage(); 
				// put your data in your message object 
				Bundle b = new Bundle(); 
				b.putString(tagHost, host); 
				b.putString(tagDelay, delay); 
				msgObj.setData(b); 
				// delay is null when the ping failed; the Handler treats that as no reply and
				// still counts the host.
				pingHandler.sendMessage(msgObj); 
			} 
		});

		t.start();
	}

	public static String  Ping(final String host){
		String output = null;
		try
		{
		output=  PingHandler(host);
		} 
		catch (IOException e)
		{
			Log.v("AndroidLog", "  " + e.getMessage());
		}
		catch (InterruptedException e) {
			Log.v("AndroidLog", "  " + e.getMessage());
		}
		return output;
	}

	// runs the system ping once and returns the average round trip time, or null
	private static String PingHandler(String strURL) throws IOException, InterruptedException {
		String strPingTime = null;
		// A host starting with '-' is refused so that it cannot be read as a ping option.
		if (strURL == null || strURL.trim().length() == 0 || strURL.trim().startsWith("-")) {
			return strPingTime;
		}
	 
		StringBuffer echo = new StringBuffer();
		Runtime runtime = Runtime.getRuntime();
		Process proc = runtime.exec(new String[] { "ping", "-c", "1", strURL.trim() });
	  proc.waitFor();
	  int exit = proc.exitValue();
	  if (exit == 0) {
		  InputStreamReader reader = new InputStreamReader(proc.getInputStream());
				BufferedReader buffer = new BufferedReader(reader);
		 
		  
		  String line = "";
			  while (true) {
				line = buffer.readLine();
				if (line == null) {
				    break;
				}
				echo.append(line + "\n");
			  }
		 
			  strPingTime = GetPingStats(echo.toString());
	  }
	  proc.destroy();
	 
	  return strPingTime;
	}
	 
	public static String GetPingStats(String str) {
	  String strPingStats = null;
	  Log.v("AndroidLog", "  "+str);
	  // The leading space keeps "100% packet loss" from matching. From "rtt min/avg/max/mdev =
	  // 10.1/12.3/14.5/0.2 ms", the text after the 8-character "/mdev = " is split on slashes and
	  // 12.3 is returned.
	  if (str.contains(" 0% packet loss")) {
		  int start = str.indexOf("/mdev = ");
		  int end = str.indexOf(" ms\n", start);
	 
		  str = str.substring(start + 8, end);
		  String stats[] = str.split("/");
		  
		  // stats are min/avg/max/mdev; the average is returned
		  strPingStats = stats[1];
		  
	  } else if (str.contains("100% packet loss")) {
	  } else if (str.contains("% packet loss")) {
	  } else if (str.contains("unknown host")) {
	  }
	 
	  return strPingStats;
	}

}
