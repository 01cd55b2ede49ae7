/*
 * Connects the game to the VK SDK: it sets up the SDK, follows login state, runs VK API requests
 * (wall posts, reposts, likes, groups, friend lists, invites, app requests) and reports each
 * outcome to the game through static GameInterface calls. Init must run before InitActivity, and
 * InitActivity must run before Auth, because Auth and the user-state callback use the static
 * activity that InitActivity stores. A wall post requested while logged out is kept in static
 * fields with a pending flag, and Auth is started. The token tracker or onActivityResult then runs
 * HandleAllCallbacks, which posts and clears the flag; a failed login clears it without posting.
 * Nearly every request is asynchronous, so results come back later in listener callbacks rather
 * than as return values.
 */
package com.lanvotec.yummywars.external;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lanvotec.yummywars.GameInterface;
import com.lanvotec.yummywars.MainActivity;
import com.lanvotec.yummywars.MainApplication;
import com.lanvotec.yummywars.http.NetworkStateChecker;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.payments.VKPaymentsCallback;
import com.vk.sdk.util.VKUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Held as one eagerly created instance, but most members are static and share the static activity,
 * application and pending-post fields, so calls through the instance and static calls act on the
 * same state.
 */
public class Vkontakte {

    private static final String VKSERVERFIRSTSYNCED = "VKSERVERFIRSTSYNCED";

    private static Vkontakte instance = new Vkontakte();

    /**
     * Set only by InitActivity and read by Auth and by the user-state callback, so both depend on
     * InitActivity having run first.
     */
    private static Activity _activity;
    private static Application _application;

    public static Vkontakte GetInstance()
    {
        return instance;
    }

    /**
     * Stays false until the asynchronous requestUserState callback in InitActivity writes the real
     * value.
     */
    public static boolean GameInstalledFromVK = false;

    /**
     * Reacts to every token change: a null new token counts as a lost login, so the game gets an
     * error and any pending wall post is dropped. Any other token reports the login, runs the
     * pending post, and then sends the user id and fetches the profile.
     */
    VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged ( VKAccessToken oldToken, VKAccessToken newToken){
            if(newToken == null){
                GameInterface.Send_VKError();
                ClearAllCallbacks();
            }else {
                GameInterface.Send_VKAuth();
                HandleAllCallbacks();
                HandleLoginToken(newToken);
            }
        }

    };

    /**
     * Takes the application from MainApplication, so that field must already be set; the VK SDK is
     * set up here with payments enabled before any request is made.
     */
    public void Init()
    {
        _application = MainApplication._application;

        vkAccessTokenTracker.startTracking();
        VKSdk.initialize(_application) .withPayments();

        //prepare VK
        String fingerprints[] = VKUtil.getCertificateFingerprint(MainApplication._application,MainApplication._application.getPackageName());
        // The certificate fingerprints of this package are only written to the log.
        for(int i = 0; i<fingerprints.length;i++)
        {
            Utils.Log("Finger: " + fingerprints[i]);
        }
    }

    /**
     * Takes the activity from MainActivity. wakeUpSession restores a stored session if one exists,
     * and requestUserState reports later whether the user is a VK user.
     */
    public void InitActivity()
    {
        _activity = MainActivity._activity;

        VKSdk.wakeUpSession(_activity);

        VKSdk.requestUserState(_activity,  new VKPaymentsCallback() {
            @Override
            public void onUserState(final boolean userIsVk) {

                // The callback may arrive on another thread, so the static flag is written on the
                // UI thread.
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GameInstalledFromVK = userIsVk;
                        Utils.Log("VK.GameInstalledFromVK "+GameInstalledFromVK);
                    }
                });

            }
        });
    }

    /**
     * res is dereferenced without a null check; the tracker filters out null, and onActivityResult
     * passes the token delivered as a result. GetUserInfo only queues a request, so Send_VKUserId
     * usually reaches the game before Send_VKUserName.
     */
    public void HandleLoginToken(VKAccessToken res)
    {
        Log.d("AndroidLog", "Vk.HandleLoginToken userid: "+res.userId);

        GetUserInfo();

        GameInterface.Send_VKUserId(res.userId, res.accessToken, res.secret);
    }

    /**
     * Permissions requested when VKSdk.login opens the login screen.
     */
    private static final String[] Scope = new String[]{
            "friends",
            "wall",
            "groups",
            "nohttps",
            "notify",
            "offline",
            "photos"
    };

    /**
     * Opens the login screen only when there is no stored session to wake and the device is
     * online. When offline nothing happens and a pending post flag stays set until a later login
     * or error. A successful login reaches the game through the token tracker or onActivityResult.
     */
    public static void Auth()
    {
        Utils.Log("VK.Auth");

        if(!VKSdk.wakeUpSession(_activity))
        {
            if(NetworkStateChecker.isOnline())
                VKSdk.login(_activity,Scope);
        }
    }

    private static void PostOnUserWall()
    {
        ClearAllCallbacks();

        GetRandomFriendsForPublish(new Lambda() {
            @Override
            public void lString(String string) {

                Utils.Log("PostOnUserWall : "+string);

                // The stored message is overwritten, so its placeholders are gone after the first
                // post until PostWall stores a new message.
                _postWallMsg = _postWallMsg.replace("#fr",string);
                _postWallMsg = _postWallMsg.replace("#id",VKSdk.getAccessToken().userId);
                VKParameters params = VKParameters.from("friends_only", "0", "message" , _postWallMsg, "attachments", _postWallAttach);

                VKRequest get = new VKRequest("wall.post", params);
                get.executeWithListener(new VKRequest.VKRequestListener() {

                    @Override
                    public void onError(VKError error) {
                        GameInterface.Send_VKError();
                    }

                    @Override
                    public void onComplete(VKResponse response)
                    {
                        super.onComplete(response);

                        GameInterface.Send_VKPostOk();
                    }
                });
            }
        }, _postWallFriends);

    }

    /**
     * Pending wall post: the flag says a post is waiting for login, and the other three fields
     * hold its text, attachments and friend count.
     */
    static boolean _postWallCallback = false;
    static String _postWallMsg = "";
    static String _postWallAttach = "";
    static int _postWallFriends = 3;

    /**
     * Example: friends -1 becomes 3, while 25 is stored as given and later cut to 10 by
     * GetRandomFriendsForPublish.
     */
    public static void PostWall(String msg, String attach, int friends)
    {
        // -1 means "use the default number of friends"
        _postWallFriends = friends == -1 ? 3 : friends;
        _postWallMsg = msg;
        _postWallAttach = attach;

        // When not logged in, the post is deferred: the flag is set and Auth starts a login whose
        // success runs HandleAllCallbacks.
        if(IsAuth()) {
            PostOnUserWall();
        } else {
            _postWallCallback  = true;
            Auth();
        }
    }


    private static void ClearAllCallbacks() {
         _postWallCallback = false;
    }

    /**
     * Runs the deferred post at most once and then clears the flag, so the tracker and
     * onActivityResult can both call this after one login without posting twice.
     */
    private static void HandleAllCallbacks() {
        if(_postWallCallback)
        {
            PostOnUserWall();
        }

        ClearAllCallbacks();
    }

    /**
     * The result is only logged; the game is not told whether joining the group succeeded.
     */
    public static void JoinGroup(String group_id) {
        VKParameters params = VKParameters.from("group_id", group_id);
        VKRequest get = new VKRequest("groups.join", params);
        get.executeWithListener(new VKRequest.VKRequestListener() {

            @Override
            public void onError(VKError error) {
                Utils.Log(" VK.groups.join Error " + error.errorMessage);
            }

            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                Utils.Log(" VK.groups.join Succeded");
            }
        });
    }

    /**
     * Has a side effect: a token created before the fixed cutoff is logged out and false is
     * returned. Any other case defers to VKSdk.isLoggedIn.
     */
    public static boolean IsAuth() {
        VKAccessToken currentToken = VKAccessToken.currentToken();
        if(currentToken != null)
        {
            Utils.Log("Vk.TokenTime:"+currentToken.created);

            // tokens created before this moment are no longer accepted
            if(currentToken.created < 1447100048000L)
            {
                VKSdk.logout();
                Utils.Log("Vk.Logout:Timeout");
                return false;
            }
        }

        return VKSdk.isLoggedIn();
    }

    //**************************************************** USER STUFF ****************************************************

    public static void GetUserInfo()
    {
        // The profile arrives asynchronously and is sent to the game as first name and city id.
        Utils.Log("VK.GetUsersInfo");

        VKParameters params = VKParameters.from("fields", "nickname,sex,photo_100,domain,city");
        VKRequest get =  new VKRequest( "users.get", params);
        get.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onError(VKError error) {
                Utils.Log("VK.getUsersInfo Error " + error.errorMessage);
            }

            @Override
            public void onComplete(VKResponse response) {

                Utils.Log("VK.GetUsersInfo.onComplete");

                super.onComplete(response);

                Utils.Log("VK.GetUsersInfo.responce: "+response.json.toString());

                try {
                    // Only the first user in the "response" array is read. If the city field is
                    // missing, the city id sent is "0".
                    JSONObject goodObj = new JSONObject(response.json.toString());

                    JSONArray resp = goodObj.getJSONArray("response");
                    String name = resp.getJSONObject(0).getString("first_name");

                    String city = "0";

                    if (resp.getJSONObject(0).has("city")) {
                        city = resp.getJSONObject(0).getJSONObject("city").getString("id");
                    }

                    Log.d("AndroidLog", "VKCity: " + city);

                    GameInterface.Send_VKUserName(name,city);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Like LikeItem and JoinGroup, this only logs the outcome.
     */
    public static void RepostItem(String id_) {
        VKParameters params = VKParameters.from("object",id_);
        VKRequest get = new VKRequest("wall.repost", params);
        get.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onError(VKError error) {
                Utils.Log(" VK.wall.repost Error " + error.errorMessage);
            }

            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                Utils.Log(" VK.wall.repost Succeded");
            }
        });
    }

    public static void LikeItem(String id_, String type_, String owner_) {
        VKParameters params = VKParameters.from("item_id",id_,"type",type_,"owner_id",owner_);
        VKRequest get = new VKRequest("likes.add", params);
        get.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onError(VKError error) {
                Utils.Log(" VK.likes.add Error " + error.errorMessage);
            }

            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                Utils.Log(" VK.likes.add Succeded");
            }
        });
    }

    /**
     * Receives the comma-joined friend mentions, or "" when the request or parsing fails.
     */
    public interface Lambda {
        void lString(String string);
    }

    /**
     * Clamps count to 0..10, so -1 becomes 0 and 15 becomes 10. Friends are asked for in random
     * order, and every failure path still calls l_ exactly once with "".
     */
    public static void GetRandomFriendsForPublish( final Lambda l_,int count) {

        if (count < 0) {
            count = 0;
        }
        if (count > 10) {
            count = 10;
        }

        // getAccessToken is dereferenced here, so a user must be logged in before this is called.
        VKParameters params = VKParameters.from(
                "user_id", VKSdk.getAccessToken().userId,
                "order", "random",
                "count", count,
                "fields", "first_name"
        );
        VKRequest get = new VKRequest("friends.get", params);
        get.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onError(VKError error) {
                l_.lString("");
            }

            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                Utils.Log("GetRandomFriends: " + response.json);

                try {
                    String data = "";
                    JSONArray v_items = response.json.getJSONObject("response").getJSONArray("items");
                    for (int i = 0; i < v_items.length(); i++) {
                        JSONObject v_item = v_items.getJSONObject(i);

                        String v_id = v_item.getString("id");
                        String v_name = v_item.getString("first_name");

                        // Builds a mention such as "@id7(Ann)"; two friends give "@id7(Ann),
                        // @id9(Bob)" and an empty list gives "".
                        String n = "@id" + v_id + "("+v_name+")";

                        if (i == 0) {
                            data = n;
                        } else {
                            data = data + ", " + n;
                        }


                        Utils.Log("GetRandomFriends: " + data);
                    }

                    l_.lString(data);
                } catch (JSONException e) {
                    l_.lString("");
                }

            }
        });
    }

    /**
     * The whole "response" object, with up to 100 friends who can be invited plus their photos, is
     * passed to the game as a JSON string; errors are only logged.
     */
    public static void GetInvitibleFriendsList() {
        VKParameters params = VKParameters.from("extended", "1", "count", "100", "type", "invite", "fields", "photo_100");
        VKRequest get = new VKRequest("apps.getFriendsList",  params);
        get.executeWithListener(new VKRequest.VKRequestListener() {

            @Override
            public void onError(VKError error) {
                Utils.Log("VKAdapter.GetInvitibleFriendsList.VKError");
            }

            @Override
            public void onComplete( VKResponse response) {
                super.onComplete(response);
                try {
                    JSONObject v_response = response.json.getJSONObject("response");
                    Utils.Log("VKAdapter.GetInvitibleFriendsList.Responce: "+v_response.toString());
                    GameInterface.Send_VKInvitableFriends(v_response.toString());
                } catch (JSONException e) {
                    Utils.Log("VKAdapter.GetInvitibleFriendsList.JSONException");
                }
            }
        });
    }

    /**
     * Sends up to two requests that do not depend on each other: a wall post on the friend's wall
     * and a private message, each skipped when its text is empty. A null text throws before any
     * request is made. wallFriend and msgFriend only appear in the log.
     */
    public static void InviteFriend( final String userId, final String invitePostText, final String invitePostAttach, final String inviteMsgText, final String inviteMsgAttach,
                                            int wallFriend, int msgFriend)
    {


        Utils.Log("Vkontakte.InviteFriend: "+userId+"  "+invitePostText+"  "+invitePostAttach+"  "+inviteMsgText+"  "+inviteMsgAttach+"  "+wallFriend+"  "+msgFriend);

        if(invitePostText.length()>0) {
            VKParameters params = VKParameters.from("owner_id", userId, "message", invitePostText, "attachment", invitePostAttach);
            VKRequest get = new VKRequest("wall.post", params);
            get.executeWithListener(new VKRequest.VKRequestListener() {

                @Override
                public void onError(VKError error) {
                    Utils.Log(" VK.HandleInviteFriend.post.wall Error " + error.errorMessage);
                }

                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    Utils.Log(" VK.HandleInviteFriend.post.wall Succeded");
                }
            });
        }

        if(inviteMsgText.length()>0) {
            VKParameters params = VKParameters.from("user_id", userId, "message", inviteMsgText, "attachment", inviteMsgAttach);
            VKRequest get = new VKRequest("messages.send", params);
            get.executeWithListener(new VKRequest.VKRequestListener() {

                @Override
                public void onError(VKError error) {
                    Utils.Log(" VK.HandleInviteFriend.messages.send Error " + error.errorMessage);
                }

                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    Utils.Log(" VK.HandleInviteFriend.messages.send Succeded");
                }
            });
        }
    }

    /**
     * First asks for the wall upload server and reads upload_url from the reply, then reads the
     * image from imageUrl.
     */
    public static void UploadImage(final String imageUrl)
    {
        VKParameters params = VKParameters.from();
        VKRequest get = new VKRequest("photos.getWallUploadServer", params);

        get.executeWithListener(new VKRequest.VKRequestListener() {

            @Override
            public void onError(VKError error) {
                Utils.Log(" VK.photos.getWallUploadServe Error " + error.errorMessage);
            }

            @Override
            public void onComplete(VKResponse response)
            {
                super.onComplete(response);

                try {
                    JSONObject goodObj = new JSONObject(response.json.toString());

                    JSONObject resp = goodObj.getJSONObject("response");

                    resp.getString("upload_url");

                    // The image download runs on its own thread, because network reads must stay
                    // off Android's main thread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                URL url = new URL(imageUrl);
                                BitmapFactory.decodeStream(url.openConnection().getInputStream());

                            } catch (MalformedURLException e1) {
                                Utils.Log("VK.photos.MalformedURLException");
                            } catch (IOException e1) {
                                Utils.Log("VK.photos.IOException");
                            }

                        }

                    });
                    thread.start();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    //**************************************************** UI STUFF ****************************************************

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Follows the same flow as the token tracker: an error tells the game and drops the
        // pending post, while a result reports the login, runs the pending post, and then sends
        // the user id.
        VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {

            @Override
            public void onError(VKError error) {
                Utils.Log("" + error.errorMessage);
                Utils.Log("" + error.errorReason);

                GameInterface.Send_VKError();

                ClearAllCallbacks();
            }

            @Override
            public void onResult(VKAccessToken res) {

                GameInterface.Send_VKAuth();

                HandleAllCallbacks();

                HandleLoginToken(res);


            }
        });
    }

    /**
     * Sends true to the game only when "response" is the integer 1. Any other value, an API error
     * or a parse failure sends false, so the game always gets exactly one answer from these paths.
     */
    public void CheckGroupMembership(final String id_)
    {

        VKParameters params = VKParameters.from("group_id", id_);
        VKRequest get = new VKRequest("groups.isMember", params);
        get.executeWithListener(new VKRequest.VKRequestListener() {

            @Override
            public void onError(VKError error) {
                GameInterface.Send_VKCheckGroupResult(false);
            }

            @Override
            public void onComplete(VKResponse response)
            {
                super.onComplete(response);

                String readedJson = response.responseString;
                try {
                    JSONObject jsonObj = new JSONObject(readedJson);

                    Utils.Log("VK.CheckGroupMembership "+jsonObj.toString());

                    boolean value =false;

                    if(jsonObj !=null)
                    {
                        if(1 == jsonObj.getInt("response"))
                        {
                            value = true;
                        }
                        else
                        {
                            value = false;
                        }
                    }

                    GameInterface.Send_VKCheckGroupResult(value);


                } catch (JSONException e) {
                    GameInterface.Send_VKCheckGroupResult(false);
                }

            }
        });
    }


    /**
     * Logs out of the SDK; the tracker then sees the token change.
     */
    public void Exit()
    {
        VKSdk.logout();
    }

    /**
     * The type argument is passed through as the list type of apps.getFriendsList. On success the
     * "response" object is sent as a JSON string. An API error, a JSON failure or attemptFailed
     * all report failure through the same call.
     */
    public static void RequestFriendsList(final String type) {

        VKParameters params = VKParameters.from("type", type, "extended", "1", "fields", "domain,photo_100", "count", "100       ");
        VKRequest request = new VKRequest("apps.getFriendsList", params);

        request.executeWithListener(new VKRequest.VKRequestListener() {

            @Override
            public void onError(VKError error) {
                GameInterface.Send_RequestFriendsListFail();
            }

            @Override
            public void onComplete(VKResponse response) {

                //here you can take the requested data
                String readedJson = response.responseString;

                try {
                    JSONObject goodObj = new JSONObject(readedJson);

                    JSONObject resp = goodObj.getJSONObject("response");

                    String jsonString = resp.toString();

                    Log.d("AndroidLog", " / " + type + " / " + jsonString);

                    GameInterface.Send_RequestFriendsList(jsonString);
                } catch (JSONException e) {
                    GameInterface.Send_RequestFriendsListFail();
                }

            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                GameInterface.Send_RequestFriendsListFail();
            }
        });
    }

    /**
     * Reports to the game as a (success, code) pair: (true, 0) on completion, (false, -1) from
     * attemptFailed, and (false, API error code) on error.
     */
    public static void SendRequestToFriends(final String friend, String text, final String action) {
        Log.d("AndroidLog", "sendRequestToFriends " + action + " : " + friend);

        VKRequest secondRequest = new VKRequest("apps.sendRequest",
                VKParameters.from("user_id", friend, "text", text, "type", action));

        secondRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onError(VKError error) {
                // fallback code when the API reports no specific error
                int errorCode = 203;
                if (error != null && error.apiError != null) {
                    errorCode = error.apiError.errorCode;
                }

                GameInterface.Send_VKRequestFriend(false, errorCode);

                Log.d("AndroidLog", "sendRequestToFriends onError : " + errorCode + "  " + error.toString() + " / " + error.apiError);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                Log.d("AndroidLog", "sendRequestToFriends attemptFailed : ");
                GameInterface.Send_VKRequestFriend(false, -1);
            }

            @Override
            public void onComplete(VKResponse response) {
                String readedJson = response.responseString;
                Log.d("AndroidLog", "sendRequestToFriends responce : " + readedJson);

                GameInterface.Send_VKRequestFriend(true, 0);
            }
        });
    }
}
