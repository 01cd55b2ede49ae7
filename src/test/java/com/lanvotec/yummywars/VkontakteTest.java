/*
 * Logs in to the test VK server as user 1 and checks the messages the game is sent and the API
 * calls Host.vk records. It covers login, token loss, wall posts, groups, friend lists, invites,
 * requests, likes, reposts and image upload.
 */
package com.lanvotec.yummywars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvotec.yummywars.external.Vkontakte;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class VkontakteTest
{
	@Before
	public void start() throws Exception {
		Host.Start(new PlayStore());
	}

	/**
	 * Logs out after each test so that one test's login does not carry into the next.
	 */
	@After
	public void logOut() {
		Vkontakte.GetInstance().Exit();
	}

	/**
	 * Auth opens the login, Host.VKLogin(1) completes it as user 1, and the messages settled by
	 * then are returned.
	 */
	private static List<String> LogIn() {
		Vkontakte.Auth();
		assertTrue(Host.VKLogin(1));
		return Host.Settle();
	}

	@Test
	public void loginTellsTheGameWhoPlaysAndExitLogsOut() {
		List<String> messages = LogIn();
		String token = Host.vk.tokens.keySet().iterator().next();
		assertTrue(messages.contains("[\"Send_VKAuth\"]"));
		// The secret is sent as JSON null.
		assertTrue(messages.contains("[\"Send_VKUserId\",\"1\",\"" + token + "\",null]"));
		assertTrue(messages.contains("[\"Send_VKUserName\",\"Anna\",\"2\"]"));
		assertTrue(Vkontakte.IsAuth());
		// A token the service no longer takes: the token tracker reports the error.
		Host.vk.tokens.clear();
		// A call made with a token the service refuses reports the error and ends the login.
		Vkontakte.GetInstance().CheckGroupMembership("club42");
		assertTrue(Host.Settle().contains("[\"Send_VKError\"]"));
		assertFalse(Vkontakte.IsAuth());
		LogIn();
		Vkontakte.GetInstance().Exit();
		assertFalse(Vkontakte.IsAuth());
	}

	@Test
	public void postWallBeforeLoginPostsOnceLoggedIn() {
		// A post made before login waits and is sent once LogIn completes.
		Vkontakte.PostWall("Playing with #fr, come to #id", "photo1_2", -1);
		assertTrue(LogIn().contains("[\"Send_VKPostOk\"]"));
		List<Map<String, String>> posts = Host.vk.Recorded("wall.post");
		assertEquals(1, posts.size());
		String message = posts.get(0).get("message");
		// #fr becomes a mention of each friend in the form @id<n>(<name>), and #id becomes the
		// player's id 1.
		assertTrue(message, message.contains("@id2(Boris)") && message.contains("@id3(Vera)") && message.contains("@id4(Gleb)"));
		assertTrue(message, message.endsWith("come to 1"));
		assertEquals("photo1_2", posts.get(0).get("attachments"));
	}

	@Test
	public void joinedGroupReportsMembership() {
		LogIn();
		Vkontakte.JoinGroup("club42");
		Host.Settle();
		Vkontakte.GetInstance().CheckGroupMembership("club42");
		// Only the joined group reports true.
		assertEquals("[\"Send_VKCheckGroupResult\",true]", String.join(",", Host.Settle()));
		Vkontakte.GetInstance().CheckGroupMembership("club43");
		assertEquals("[\"Send_VKCheckGroupResult\",false]", String.join(",", Host.Settle()));
	}

	@Test
	public void friendListsAndTheirFailure() {
		LogIn();
		Vkontakte.GetInvitibleFriendsList();
		String invitable = String.join(",", Host.Settle());
		// The test data puts different friends in the invitable list and in the request list, so
		// each check tells the two lists apart.
		assertTrue(invitable, invitable.startsWith("[\"Send_VKInvitableFriends\"") && invitable.contains("Vera") && invitable.contains("Gleb") && !invitable.contains("Boris"));
		Vkontakte.RequestFriendsList("request");
		String friends = String.join(",", Host.Settle());
		assertTrue(friends, friends.startsWith("[\"Send_RequestFriendsList\"") && friends.contains("Boris") && !friends.contains("Vera"));
		// An unknown list type fails instead of returning an empty list.
		Vkontakte.RequestFriendsList("unknown");
		assertEquals("[\"Send_RequestFriendsListFail\"]", String.join(",", Host.Settle()));
	}

	@Test
	public void invitesAndRequests() {
		LogIn();
		Vkontakte.InviteFriend("3", "Come and play", "", "Join my clan", "", 0, 0);
		Vkontakte.InviteFriend("4", "", "", "", "", 0, 0);
		Host.Settle();
		// Empty texts send nothing.
		assertEquals(1, Host.vk.Recorded("wall.post").size());
		assertEquals(1, Host.vk.Recorded("messages.send").size());
		// The wall post goes to the invited friend's wall.
		assertEquals("3", Host.vk.Recorded("wall.post").get(0).get("owner_id"));
		assertEquals("Join my clan", Host.vk.Recorded("messages.send").get(0).get("message"));
		Vkontakte.SendRequestToFriends("2", "Join me", "invite");
		assertEquals("[\"Send_VKRequestFriend\",true,0]", String.join(",", Host.Settle()));
		Vkontakte.SendRequestToFriends("99", "Join me", "invite");
		// A refused request reports false and passes the service's error code on unchanged.
		assertEquals("[\"Send_VKRequestFriend\",false,113]", String.join(",", Host.Settle()));
	}

	@Test
	public void likeRepostAndImageUpload() {
		LogIn();
		Vkontakte.LikeItem("17", "post", "2");
		Vkontakte.RepostItem("wall2_17");
		Vkontakte.UploadImage("https://api.vk.com/images/arena.png");
		Host.Settle();
		assertEquals("17", Host.vk.Recorded("likes.add").get(0).get("item_id"));
		assertEquals("wall2_17", Host.vk.Recorded("wall.repost").get(0).get("object"));
		assertEquals(1, Host.vk.Recorded("photos.getWallUploadServer").size());
		// Uploading asks for the wall upload server once and makes one request, recorded under the
		// image's file name.
		assertEquals(1, Host.vk.Recorded("arena.png").size());
	}
}
