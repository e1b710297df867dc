/*
 * Runs MainActivity under Robolectric against a local HttpServer that answers each path from a map
 * the test fills. System properties point the app's geocoding, weather and nowcast URLs at that
 * server. Frames are paused and AsyncTasks run inline, so each lookup finishes within the clock
 * steps a test asks for. The tests check the payload MainActivity hands DisplayResult, and they
 * call getGovWeather, getGovWeatherCode, addressList and country directly.
 */
package com.brabevo.taxican;

import static com.brabevo.taxican.MainActivityTest.advance;
import static com.brabevo.taxican.MainActivityTest.context;
import static com.brabevo.taxican.MainActivityTest.opened;
import static com.brabevo.taxican.MainActivityTest.shown;
import static com.brabevo.taxican.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LookupTest {

	/**
	 * Each region is in upper case, with its condition on the next line. BISHAN's "Partly Cloudy"
	 * is a condition the app uses, but TUAS's "Sunny spells" is not.
	 */
	static final String FEED = "<rss><channel><item><description>\nBISHAN\nPartly Cloudy\nTUAS\nSunny spells\n"
			+ "</description></item></channel></rss>";
	/**
	 * The weather service's answer, which the payload should carry as code 803 and description
	 * "broken clouds".
	 */
	static final String CLOUDS = "{\"weather\":[{\"id\":803,\"main\":\"Clouds\",\"description\":\"broken clouds\"}]}";

	/** The three services as this test answers them, by path; a path with no answer fails with 500. */
	private final Map<String, String> answers = new HashMap<String, String>();
	private HttpServer server;
	private LocationManager locationManager;

	@Before
	public void setUp() throws IOException {
		ShadowChoreographer.setPaused(true);
		// AsyncTasks run on the calling thread, so a lookup completes inside the looper step that
		// starts it.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// Port 0 takes a free port, which is read back when building the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Matches on the path alone and ignores the query, so any coordinates get the same answer.
		server.createContext("/", e -> {
			String body = answers.get(e.getRequestURI().getPath());
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpExchange there is no body, so an unanswered path returns a
			// bare 500.
			e.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : bytes.length);
			e.getResponseBody().write(bytes);
			e.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The geocode URL ends in "latlng=" and the weather URL ends in "?", so the app appends
		// its own query.
		System.setProperty("taxican.geocode.url", base + "/geocode?latlng=");
		System.setProperty("taxican.weather.url", base + "/weather?");
		System.setProperty("taxican.nowcast.url", base + "/nowcast");
		// Every test gets the feed, while geocode and weather answers are set per test.
		answers.put("/nowcast", FEED);
		locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * A geocoding reply with three components: the route, the neighborhood (typed neighborhood
	 * then political) and Singapore as the country.
	 */
	static String geocode(String route, String neighborhood) {
		return "{\"status\":\"OK\",\"results\":[{\"address_components\":[{\"long_name\":\"" + route
				+ "\",\"types\":[\"route\"]},{\"long_name\":\"" + neighborhood + "\",\"types\":[\"neighborhood\",\"political\"]},"
				+ "{\"long_name\":\"Singapore\",\"types\":[\"country\",\"political\"]}]}]}";
	}

	static Location location(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/** Starts the app and gives it a fix. */
	private MainActivity startWithFix() {
		MainActivity activity = start();
		shadowOf(locationManager).simulateLocation(location(LocationManager.GPS_PROVIDER, 1.35, 103.85));
		return activity;
	}

	/** What the app hands the result screen after a fix. */
	private String payloadOfFix() {
		// 2100 ms is enough: the first test shows nothing opened at 1900 ms and the screen open by
		// 2100 ms.
		return opened(startWithFix(), 2100).getStringExtra(MainActivity.EXTRA_DATA);
	}

	/** The payload's place and weather fields; the time fields come from the clock. */
	static void assertPayload(String place, String code, String description, String payload) {
		// With no split limit the payload must have exactly ten fields, so any ", " inside a name
		// would fail the count. Fields 4 to 8 hold the time and are left unchecked.
		String[] field = payload.split(", ");
		assertEquals(10, field.length);
		assertEquals(place + ", " + code + ", " + description,
				field[0] + ", " + field[1] + ", " + field[2] + ", " + field[3] + ", " + field[9]);
	}

	@Test
	public void fixInARegionShowsTheFeedsWeather() {
		answers.put("/geocode", geocode("Bishan Road", "Bishan"));
		MainActivity activity = startWithFix();
		// Nothing opens before 1900 ms, and the screen opens within the next 200 ms.
		advance(1900);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		Intent intent = opened(activity, 200);
		// Code 100 is what getGovWeatherCode gives "Partly Cloudy".
		assertPayload("Bishan, Bishan Road, Singapore", "100", "Partly Cloudy", intent.getStringExtra(MainActivity.EXTRA_DATA));
		String shown = shown(intent);
		assertTrue(shown, shown.contains("Bishan, Bishan Road, Singapore") && shown.contains("Partly Cloudy"));
	}

	@Test
	public void weatherServiceWhenTheNeighborhoodHasNoRegion() {
		// Sentosa has no region in the feed, so the weather service's answer is expected.
		answers.put("/geocode", geocode("Siloso Road", "Sentosa"));
		answers.put("/weather", CLOUDS);
		assertPayload("Sentosa, Siloso Road, Singapore", "803", "broken clouds", payloadOfFix());
	}

	@Test
	public void weatherServiceWhenTheFeedHasNoKnownCondition() {
		// TUAS is in the feed, but its condition is one the app passes over.
		answers.put("/geocode", geocode("Tuas Avenue 1", "Tuas"));
		answers.put("/weather", CLOUDS);
		assertPayload("Tuas, Tuas Avenue 1, Singapore", "803", "broken clouds", payloadOfFix());
	}

	@Test
	public void noFixIn10sWithOnlyGpsIsDeviceOnly() {
		MainActivity activity = start();
		// With the default providers and no fix, nothing opens by 9990 ms and "deviceonly" arrives
		// at 10000 ms.
		advance(9990);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertEquals("deviceonly", opened(activity, 10).getStringExtra(MainActivity.EXTRA_DATA));
	}

	@Test
	public void noFixIn10sUsesTheLastKnownNetworkLocation() {
		// Only the network provider is on, and it has a last known location. After the 10 s wait,
		// that location drives a normal lookup.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 1.35, 103.85));
		answers.put("/geocode", geocode("Bishan Road", "Bishan"));
		assertPayload("Bishan, Bishan Road, Singapore", "100", "Partly Cloudy",
				opened(start(), 12000).getStringExtra(MainActivity.EXTRA_DATA));
	}

	@Test
	public void noFixIn10sAndNoLastKnownLocationIsAProblem() {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertEquals("problem", opened(start(), 10000).getStringExtra(MainActivity.EXTRA_DATA));
	}

	@Test
	public void failedLookupIsAProblem() {
		// With no /geocode answer the server returns 500, and the result is "problem". The answers
		// map persists, so each later step adds to it.
		assertEquals("problem", payloadOfFix());
		answers.put("/geocode", "{\"status\":\"ZERO_RESULTS\",\"results\":[]}");
		assertEquals("problem", payloadOfFix());
		// Sentosa needs the weather service, which still has no answer, so "problem" is expected,
		// and DisplayResult shows that as its problem string.
		answers.put("/geocode", geocode("Siloso Road", "Sentosa"));
		assertEquals(context().getString(R.string.problem), shown(opened(startWithFix(), 2100)));
		answers.put("/weather", CLOUDS);
		// There is no status, and the neighborhood has no types, so "problem" is expected even
		// with weather available.
		answers.put("/geocode", "{\"results\":[{\"address_components\":[{\"long_name\":\"Singapore\",\"types\":[\"country\"]},"
				+ "{\"long_name\":\"Bishan\",\"types\":[]}]}]}");
		assertEquals("problem", payloadOfFix());
	}

	@Test
	public void govWeatherReadsTheFirstOccurrenceWithinTwentyCharacters() {
		// get() without setup() leaves onCreate unrun, which is enough to call the helpers.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		// The region is looked up in upper case ("City" finds "CITY" but not "City"). The first
		// known condition within 20 characters after it wins. "Passing Showers" comes back whole
		// rather than as "Showers", and "Rain" 20 spaces away gives "".
		assertEquals("Partly Cloudy", activity.getGovWeather("CITY Partly Cloudy CITY Fair (Day) ", "City"));
		assertEquals("Passing Showers", activity.getGovWeather("CITY Passing Showers </rss>", "City"));
		assertEquals("Thundery Showers", activity.getGovWeather("CITY Thundery Showers </rss>", "City"));
		assertEquals("Showers", activity.getGovWeather("CITY Showers              ", "City"));
		assertEquals("", activity.getGovWeather("CITY                    Rain", "City"));
		assertEquals("", activity.getGovWeather("City Fair (Day)                ", "City"));
		assertEquals("", activity.getGovWeather("", "City"));
		assertEquals("", activity.getGovWeather("CITY Fair (Day)                ", ""));
	}

	@Test
	public void govWeatherCodeIs200ForRain100ForDryAnd0Else() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		for (String rain : Arrays.asList("Rain", "Passing Showers", "Showers", "Thundery Showers"))
			assertEquals(rain, 200, activity.getGovWeatherCode(rain));
		for (String dry : Arrays.asList("Clear Sky", "Partly Cloudy", "Cloudy", "Hazy", "Windy"))
			assertEquals(dry, 100, activity.getGovWeatherCode(dry));
		assertEquals(0, activity.getGovWeatherCode(""));
		assertEquals(0, activity.getGovWeatherCode("Snow"));
	}

	@Test
	public void addressPartsComeFromTheFirstTypeOnly() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		JSONArray parts = new JSONArray("[{\"long_name\":\"Bishan\",\"types\":[\"political\",\"neighborhood\"]},"
				+ "{\"long_name\":\"Bishan Road\",\"types\":[\"route\"]},{\"long_name\":\"SG\",\"types\":[\"political\",\"country\"]},"
				+ "{\"long_name\":\"Singapore\",\"types\":[\"country\"]},{\"long_name\":\"Elsewhere\",\"types\":[\"country\"]}]");
		assertEquals(Arrays.asList("Bishan Road", ""), activity.addressList(parts));
		assertEquals("Singapore", activity.country(parts));
		assertEquals(Arrays.asList("", ""), activity.addressList(null));
		assertEquals("", activity.country(null));
	}
}
