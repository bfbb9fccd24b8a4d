/*
 * Opens two pushes in turn through the push extension and checks that Util holds the latest one as
 * JSON, with both title and u kept and the second push replacing the first.
 */
package com.g5e.pgpl;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.pushwoosh.notification.NotificationServiceExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PGPLNotificationServiceExtensionTest {
	static void open(String title) throws Exception {
		Bundle push = new Bundle();
		push.putString("title", title);
		push.putString("u", "{\"gift\":\"gems\"}");
		NotificationServiceExtension.openPush(RuntimeEnvironment.getApplication(), push);
	}

	@Test
	public void openedPushReachesUtilAndTheNextOneReplacesIt() throws Exception {
		open("Daily gift");
		assertEquals("Daily gift", Util.GetInstance().GetPush().getString("title"));
		// u comes back as the same string that was put in, not as a parsed object.
		assertEquals("{\"gift\":\"gems\"}", Util.GetInstance().GetPush().getString("u"));
		open("Weekly gift");
		assertEquals("Weekly gift", Util.GetInstance().GetPush().getString("title"));
	}
}
