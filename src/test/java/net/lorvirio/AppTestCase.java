package net.lorvirio;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts the app afresh, with background tasks run in order. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void startHost() {
		Host.inlineTasks();
	}

	@After
	public void stopHost() throws Exception {
		Host.reset();
	}
}
