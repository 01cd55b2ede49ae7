/*
 * Checks that Vkontakte.GameInstalledFromVK follows the answer of the test VK server.
 */
package com.lanvotec.yummywars;

import static org.junit.Assert.assertTrue;

import com.lanvotec.yummywars.external.Vkontakte;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Its own class: VK's SDK asks the service once a process, when the program starts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class VkInstallSourceTest
{
	@Test
	public void gameInstalledFromVkFollowsTheService() throws Exception {
		// Set before Host.Start, because the question is asked as the program starts.
		VkServer.installedFromVk = 1;
		Host.Start(new PlayStore());
		// The answer arrives later, so the test settles up to 20 times until the flag is set.
		for (int i = 0; i < 20 && !Vkontakte.GameInstalledFromVK; i++) {
			Host.Settle();
		}
		assertTrue(Vkontakte.GameInstalledFromVK);
	}
}
