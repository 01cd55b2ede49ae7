package com.lanvotec.yummywars;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;

/**
 * The way back to the game: each Send_ queues one message, a JSON array of the method's name and
 * its arguments, from any thread; the game takes them one at a time with PollMessage.
 */
public class GameInterface
{
	private static final Queue<String> messages = new ConcurrentLinkedQueue<String>();

	/**
	 * The next message, or null when none is waiting.
	 */
	public static String PollMessage(){
		return messages.poll();
	}

	private static void Send(Object... nameAndArgs){
		messages.add(new JSONArray(Arrays.asList(nameAndArgs)).toString());
	}

	public static void Send_PurchaseSucceded(String sku){ Send("Send_PurchaseSucceded", sku); }
	public static void Send_PurchaseRestored(String sku){ Send("Send_PurchaseRestored", sku); }
	public static void Send_PurchaseFailed(String sku){ Send("Send_PurchaseFailed", sku); }
	public static void Send_SetBestHost(String host){ Send("Send_SetBestHost", host); }
	public static void Send_VKError(){ Send("Send_VKError"); }
	public static void Send_VKAuth(){ Send("Send_VKAuth"); }
	public static void Send_VKUserId(String userId, String accessToken, String secret){ Send("Send_VKUserId", userId, accessToken, secret); }
	public static void Send_VKPostOk(){ Send("Send_VKPostOk"); }
	public static void Send_VKUserName(String name, String city){ Send("Send_VKUserName", name, city); }
	public static void Send_VKInvitableFriends(String friends){ Send("Send_VKInvitableFriends", friends); }
	public static void Send_VKCheckGroupResult(boolean member){ Send("Send_VKCheckGroupResult", member); }
	public static void Send_RequestFriendsList(String friends){ Send("Send_RequestFriendsList", friends); }
	public static void Send_RequestFriendsListFail(){ Send("Send_RequestFriendsListFail"); }
	public static void Send_VKRequestFriend(boolean sent, int errorCode){ Send("Send_VKRequestFriend", sent, errorCode); }
}
