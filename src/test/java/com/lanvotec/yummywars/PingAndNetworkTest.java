/*
 * Tests how PingMng chooses the best host and reads ping output, and what HTTPAdapter and VK login
 * do when Host reports the device offline.
 */
package com.lanvotec.yummywars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvotec.yummywars.external.PingMng;
import com.lanvotec.yummywars.external.Vkontakte;
import com.lanvotec.yummywars.http.HTTPAdapter;
import com.lanvotec.yummywars.http.HTTPCallback;
import com.lanvotec.yummywars.http.NetworkStateChecker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PingAndNetworkTest
{
	@Before
	public void start() throws Exception {
		Host.Start(new PlayStore());
	}

	@Test
	public void bestHostIsTheOneThatAnswers() {
		// Hosts are separated by semicolons; the unresolvable host is passed over and the one that
		// answers becomes the best host.
		PingMng.ProcessPingFromNative("no-such-host.invalid;localhost");
		assertEquals("[\"Send_SetBestHost\",\"localhost\"]", String.join(",", Host.Settle()));
		// When no host answers, the game is sent an empty host.
		PingMng.ProcessPingFromNative("no-such-host.invalid;-c");
		assertEquals("[\"Send_SetBestHost\",\"\"]", String.join(",", Host.Settle()));
	}

	@Test
	public void pingStatsGiveTheAverage() {
		String twoEchoes = "2 packets transmitted, 2 received, 0% packet loss, time 1001ms\n"
				+ "rtt min/avg/max/mdev = 0.041/0.052/0.063/0.011 ms\n";
		// The average is the second of the slash-separated rtt figures.
		assertEquals("0.052", PingMng.GetPingStats(twoEchoes));
		// Output with no rtt line gives null.
		assertNull(PingMng.GetPingStats("1 packets transmitted, 0 received, 100% packet loss, time 0ms\n"));
	}

	@Test
	public void offlineRequestsFailAtOnceAndVkLoginStaysClosed() {
		Host.Network(false);
		assertFalse(NetworkStateChecker.isOnline());
		final List<String> results = new ArrayList<String>();
		HTTPAdapter request = new HTTPAdapter(Config.GetPaymentCheckApi(), "POST", "{}", true);
		request.callback = new HTTPCallback() {
			public void onRequsetSucceded(String responce) { results.add("ok " + responce); }
			public void onRequestFailed() { results.add("failed"); }
		};
		request.StartRequest();
		// The failure is already recorded without any Settle, so when offline StartRequest reports
		// it before returning.
		assertEquals("[failed]", results.toString());
		Vkontakte.Auth();
		// No login activity was started for a result.
		assertNull(Shadows.shadowOf(Host.activity).getNextStartedActivityForResult());
		// Once the network is turned back on, the check is expected to report online again.
		Host.Network(true);
		assertTrue(NetworkStateChecker.isOnline());
	}
}
