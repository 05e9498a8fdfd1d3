package com.dortevio.mySpace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends ServerTestBase {
	@Test
	public void startChecksVersionThenOpensLogin() throws Exception {
		ActivityController<Loading> controller = Robolectric.buildActivity(Loading.class).setup();
		Loading loading = controller.get();
		await(() -> server.requests.size() == 1 && loading.connectThread == null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals('N', AppState.separator);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(BeaconServiceUser.class.getName(),
				shadowOf(loading).getNextStartedService().getComponent().getClassName());
		Intent next = shadowOf(loading).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
	}
}
