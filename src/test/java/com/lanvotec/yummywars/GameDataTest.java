/*
 * Checks that DataMng's game values survive a round trip through shared preferences, and that a
 * removed value reads back as "".
 */
package com.lanvotec.yummywars;

import static org.junit.Assert.assertEquals;

import com.lanvotec.yummywars.external.DataMng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class GameDataTest
{
	@Test
	public void gameDataRoundTripsThroughPreferences() throws Exception {
		Host.Start(new PlayStore());
		DataMng.SetGameData("coins", "100");
		// An int value is read back as its text: 7 comes back as "7".
		DataMng.SetGameData("level", 7);
		assertEquals("100", DataMng.GetGameData("coins"));
		assertEquals("7", DataMng.GetGameData("level"));
		DataMng.RemoveGameData("coins");
		assertEquals("", DataMng.GetGameData("coins"));
		DataMng.UpdatePlayerId("player-7");
		DataMng.UpdateResourcesVersion(12);
		assertEquals("player-7", Config.GetUserId());
		// Game keys are kept apart from the player id and the resources version.
		assertEquals("", DataMng.GetGameData("player_id"));
		// Reads the raw preferences file to check that the resources version is stored as an int
		// under its own key.
		assertEquals(12, Host.activity.getSharedPreferences("game_data", 0).getInt("res_version", 0));
	}
}
