/*
 * Receives a broadcast carrying a "referrer" extra and saves it in a private SharedPreferences
 * file under a fixed key, replacing any earlier value. A missing extra is written as null, which
 * SharedPreferences treats as removing the key.
 */
package com.lanvotec.yummywars.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanvotec.yummywars.external.Utils;

public class ReffereBroadcastReceiver extends BroadcastReceiver 
{
	public static final String DB_REFFER_TABLE = "ReffereBroadcastReceiver_saved_reffer_table";
	public static final String DB_REFFER_ROW = "ReffereBroadcastReceiver_saved_reffer_id";
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        String referrer = intent.getStringExtra("referrer");
        Utils.Log("### ReffereBroadcastReceiver: " + referrer);       
        
        SharedPreferences sharedPref = context.getSharedPreferences(DB_REFFER_TABLE, Context.MODE_PRIVATE);       
        
        SharedPreferences.Editor e = sharedPref.edit();
        e.putString(DB_REFFER_ROW, referrer);
        // commit writes to storage synchronously before onReceive returns.
        e.commit();
    }
}
