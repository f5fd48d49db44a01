/*
 * Drives the first start from the launcher: the agreement screen shows and starts nothing,
 * accepting it opens MainActivity, every plugin named in the app's config.xml is loaded, and a
 * later launch skips the agreement. Each screen is drawn into a PNG for inspection.
 */
package lantanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import lantanix.plugins.xiaomi.UserAgreementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;

/** The app's start from its launcher; saves a PNG of each screen under target/screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	/**
	 * Draws the decor view into a bitmap of its laid-out size; real pixels come only because the
	 * class runs in NATIVE graphics mode. The directory is relative, so it resolves against the
	 * test's working directory.
	 */
	static void savePng(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void firstRunAsksForTheAgreementThenEveryPluginAnswers() throws Exception {
		UserAgreementActivity launcher = AppHarness.launch().get();
		TextView text = launcher.findViewById(launcher.getResources().getIdentifier("editTextAgreement", "id", launcher.getPackageName()));
		assertTrue(text.getText().toString().contains("隐私政策"));
		assertEquals(View.VISIBLE, launcher.findViewById(launcher.getResources().getIdentifier("grpWnd", "id", launcher.getPackageName())).getVisibility());
		// Before acceptance the launcher must not have moved on to any activity.
		assertNull(shadowOf(launcher).getNextStartedActivity());
		savePng(launcher, "1-agreement");

		// Accepting stores the agreement, so the AppHarness.start call below finds a started
		// activity at once and does not accept a second time.
		launcher.onAccept(null);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		AppHarness app = AppHarness.start();
		savePng(app.activity, "2-main");
		int services = 0;
		// Walks res/xml/config; each feature tag's name must resolve to a loaded plugin, and the
		// name doubles as the failure message.
		XmlPullParser xml = app.activity.getResources().getXml(app.activity.getResources().getIdentifier("config", "xml", app.activity.getPackageName()));
		for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
			if (e == XmlPullParser.START_TAG && xml.getName().equals("feature")) {
				assertNotNull(xml.getAttributeValue(null, "name"), app.plugins.getPlugin(xml.getAttributeValue(null, "name")));
				services++;
			}
		}
		// The count pins the number of feature tags, so adding or removing a plugin in config.xml
		// must update it.
		assertEquals(8, services);

		// a second start goes straight to MainActivity
		assertNotNull(shadowOf(AppHarness.launch().get()).getNextStartedActivity());
	}
}
