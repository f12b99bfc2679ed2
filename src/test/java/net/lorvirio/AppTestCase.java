package net.lorvirio;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test starts the app afresh, with background tasks run in order. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void startHost() {
		Host.inlineTasks();
		// No alarm server unless a test starts one: a closed port, whatever runs on the default one.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("url", "http://localhost:9").commit();
	}

	@After
	public void stopHost() throws Exception {
		Host.reset();
	}
}
