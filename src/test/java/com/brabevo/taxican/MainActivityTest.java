/*
 * Holds the static helpers that LookupTest and Start share. They start MainActivity, move the
 * paused clock in 10 ms steps, fetch the intent it opened and render that intent in DisplayResult.
 * Its own tests cover the loading panel, the Play services error dialog, the offline path and the
 * location-off path.
 */
package com.brabevo.taxican;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Frames are paused so that the clock moves only as far as a test asks. */
	@Before
	public void pauseFrames() {
		ShadowChoreographer.setPaused(true);
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static MainActivity start() {
		// setup() runs the lifecycle through resume, so the activity's timers and location
		// requests are in place.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void advance(long ms) {
		// Ten millisecond steps let each posted timer fire at its own time. A request that is not
		// a multiple of 10 rounds up, so advance(15) idles 20 ms.
		for (long t = 0; t < ms; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/** Lets the app's timers run, and gives the intent with which MainActivity opened the result screen. */
	static Intent opened(MainActivity activity, long ms) {
		advance(ms);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Fails unless the activity started was DisplayResult.
		assertEquals(DisplayResult.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** What the result screen shows when opened with that intent. */
	static String shown(Intent intent) {
		// Passing the intent gives DisplayResult the same EXTRA_DATA that MainActivity sent.
		DisplayResult screen = Robolectric.buildActivity(DisplayResult.class, intent).setup().get();
		return ((TextView) screen.findViewById(R.id.result)).getText().toString();
	}

	@Test
	public void loadingPanelFadesInAndTapShowsRelak() {
		MainActivity activity = start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingPanel).getVisibility());
		View relak = activity.findViewById(R.id.relak);
		assertEquals(View.GONE, relak.getVisibility());
		// Tapping the progress view reveals relak, which starts out GONE.
		activity.findViewById(R.id.progress).performClick();
		assertEquals(View.VISIBLE, relak.getVisibility());
	}

	@Test
	public void playServicesErrorDialogShownAndLookupGoesOn() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// The dialog is found by its "Location Updates" tag. It should be showing while the
		// activity is already registered for location updates.
		MainActivity.ErrorDialogFragment dialog = (MainActivity.ErrorDialogFragment)
				activity.getSupportFragmentManager().findFragmentByTag("Location Updates");
		assertTrue(dialog.getDialog().isShowing());
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(activity));
		// Leaving pauses and finishes the screen; only a stop would hide the dialog.
		controller.pause();
		assertTrue(activity.isFinishing());
		assertTrue(dialog.getDialog().isShowing());
	}

	@Test
	public void offlineOpensResultWithNoData() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means offline. The nodata screen is expected at 2000 ms and not at
		// 1990 ms.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity activity = start();
		advance(1990);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertEquals(context().getString(R.string.nodata), shown(opened(activity, 10)));
	}

	@Test
	public void locationOffOpensResultWithNoLocation() {
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, the nolocation screen is expected by 2000 ms.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals(context().getString(R.string.nolocation), shown(opened(start(), 2000)));
	}
}
