/*
 * Runs the app under Robolectric as a launcher rather than a check. It points the app at the
 * server named by the url system property, if one is given, starts it through Host, and prints one
 * line per alarm row, or the empty view's text when there are none. It then draws the window into
 * a PNG. It asserts nothing, so it passes unless a step throws.
 */
package net.lorvirio;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import net.lorvirio.activity.NetAlarm;
import net.lorvirio.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would: NetAlarmApplication, then the launcher activity with the
 * alarm service bound. Prints the main screen's rows and saves target/main-screen.png.
 * Run with: mvn -q test-compile surefire:test -Dtest=StartApp [-Durl=http://localhost:8088, the alarm server's address]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Tasks run inline before launch, so the alarm list is already loaded when launch returns.
		Host.inlineTasks();
		// Without -Durl the stored preference is left untouched.
		if (System.getProperty("url") != null) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("url", System.getProperty("url")).commit();
		}
		NetAlarm main = Host.launch().get();
		ListView list = main.getListView();
		System.out.println("== " + main.getTitle() + ": " + list.getAdapter().getCount() + " alarm(s)");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with no view to reuse, so the output does not depend on
			// which rows are on screen.
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(text(row, R.id.row_alarm_time) + "  " + text(row, R.id.row_alarm_name) + "  ["
					+ text(row, R.id.row_alarm_repeat).trim() + "]  " + text(row, R.id.row_alarm_category) + "  song: "
					+ icon(row, R.id.row_alarm_state, R.drawable.net_lorvirio_music_on) + "  twitter: "
					+ icon(row, R.id.row_alarm_twit, R.drawable.net_lorvirio_twitter_on) + "  enabled: "
					+ ((CheckBox) row.findViewById(R.id.row_alarm_enabled)).isChecked());
		}
		if (list.getAdapter().getCount() == 0) {
			// Assumes the empty view is a TextView.
			System.out.println("(empty) button: " + ((TextView) list.getEmptyView()).getText());
		}
		View decor = main.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so a window that has not been laid out
		// still yields a 1x1 image.
		Bitmap shot = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		// The path is relative to the working directory, and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/main-screen.png");
	}

	private static String text(View row, int id) {
		return String.valueOf(((TextView) row.findViewById(id)).getText());
	}

	private static String icon(View row, int id, int onResource) {
		// Prints yes only when the drawable came from the given "on" resource; any other drawable
		// prints no.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId() == onResource ? "yes" : "no";
	}
}
