/*
 * Plays the device's part from start.args and points the app's three URLs at the server on
 * start.port. It starts MainActivity, then steps the clock 10 ms at a time until a screen opens or
 * 20000 ms pass, and writes what DisplayResult shows to start.out.
 */
package com.brabevo.taxican;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The README's start command, which alone runs this (the test command leaves it out): plays the
 * device's part from start.args, runs the app against the stubs/ server on start.port, and writes
 * what the result screen shows to start.out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws IOException {
		// Trimming first keeps leading spaces from producing an empty first word.
		String[] args = System.getProperty("start.args").trim().split("\\s+");
		String base = "http://127.0.0.1:" + System.getProperty("start.port");
		System.setProperty("taxican.geocode.url", base + "/maps/api/geocode/json?latlng=");
		System.setProperty("taxican.weather.url", base + "/data/2.5/weather?");
		System.setProperty("taxican.nowcast.url", base + "/wip/pp/rndops/web/rss/rssNcast_NEW.xml");
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Context context = MainActivityTest.context();
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (args[0].equals("offline")) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(null);
		} else if (args[0].equals("off") || args[0].equals("network")) {
			shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, args[0].equals("network"));
			if (args.length == 3) shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
					LookupTest.location(LocationManager.NETWORK_PROVIDER, Double.parseDouble(args[1]), Double.parseDouble(args[2])));
		} else if (!args[0].equals("fix") && !args[0].equals("gps")) {
			throw new IllegalArgumentException("usage: ./start fix LAT LNG | gps | network [LAT LNG] | off | offline");
		}

		MainActivity activity = MainActivityTest.start();
		// The fix is simulated after start, once the activity has registered for updates.
		if (args[0].equals("fix")) shadowOf(locationManager).simulateLocation(
				LookupTest.location(LocationManager.GPS_PROVIDER, Double.parseDouble(args[1]), Double.parseDouble(args[2])));
		Intent intent = null;
		// Stops at the first opened screen. The 20000 ms cap leaves room past the app's 10 s wait
		// for a fix.
		for (int ms = 0; intent == null && ms < 20000; ms += 10) {
			MainActivityTest.advance(10);
			intent = shadowOf(activity).getNextStartedActivity();
		}
		Files.writeString(Path.of(System.getProperty("start.out")), MainActivityTest.shown(intent) + "\n");
	}
}
