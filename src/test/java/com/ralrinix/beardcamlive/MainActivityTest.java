/*
 * Robolectric tests of the launch screen and the ad counter. The first test resolves the launcher
 * intent, renders the screen to a PNG and follows both buttons through the intents they start. The
 * second drives AdThrottle.countAndShowAd with a context that counts resource reads, which reveals
 * whether an ad request was made. It then checks AdState's counter and on/off switch.
 */
package com.ralrinix.beardcamlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.ralrinix.beardcamlive.ads.AdState;
import com.ralrinix.beardcamlive.ads.AdThrottle;
import com.ralrinix.beardcamlive.glcam.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** The start: also writes the launcher's screen to target/launcher.png. */
	@Test
	public void launcherOpensAndLeadsToBothScreens() throws Exception {
		// Limiting the launcher intent to the app's package checks that the manifest names
		// MainActivity as the launcher.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		assertEquals(MainActivity.class.getName(), info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		View screen = activity.getWindow().getDecorView();
		Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(png));
		// The path is relative, so the file lands in a target folder under the working directory,
		// and that folder must already exist.
		FileOutputStream out = new FileOutputStream(new File("target", "launcher.png"));
		png.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		activity.findViewById(R.id.btn_gallery).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri photo = Uri.parse("file:///sdcard/face.jpg");
		// The Uri handed back as the pick's result must reach BeardActivity unchanged as its data.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(BeardActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(photo, editor.getData());

		activity.findViewById(R.id.btn_camera).performClick();
		assertEquals(CameraActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(new File("target", "launcher.png").length() > 0);
	}

	@Test
	public void everyFifthActionAsksForAnAdUnlessAdsAreOff() {
		// An ad's request reads the app's resources through the context that it is given.
		final int[] asked = { 0 };
		Context counting = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Resources getResources() {
				asked[0]++;
				return super.getResources();
			}
		};
		// The counter is static state shared by every test, so it is set to 1 first. adInterval -
		// 1 actions then bring it to adInterval without a request.
		AdState.adCounter = 1;
		for (int action = 1; action < AdState.adInterval; action++) {
			AdThrottle.countAndShowAd(counting);
		}
		assertEquals(AdState.adInterval, AdState.adCounter);
		assertEquals(0, asked[0]);
		// The next action makes the request and resets the counter to 1.
		AdThrottle.countAndShowAd(counting);
		assertEquals(1, AdState.adCounter);
		assertTrue(asked[0] > 0);

		asked[0] = 0;
		// With ads off, a full interval of actions leaves the counter at 1 and requests nothing.
		// The flag is set back afterwards so later tests see ads enabled.
		AdState.adsEnabled = false;
		for (int action = 0; action < AdState.adInterval; action++) {
			AdThrottle.countAndShowAd(counting);
		}
		AdState.adsEnabled = true;
		assertEquals(1, AdState.adCounter);
		assertEquals(0, asked[0]);
	}
}
