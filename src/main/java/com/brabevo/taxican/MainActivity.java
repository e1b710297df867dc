/*
 * Runs a loading screen that works out where the device is, what time it is and what the weather
 * is there, then hands a single text result to DisplayResult. Each time the screen resumes it
 * shows a fading loading panel, captures the current time in the Singapore time zone, and checks
 * connectivity and enabled location providers. Failure paths put a status word in the intent after
 * a 2-second delay. Otherwise it asks for one fine location fix, with a 10-second fallback to the
 * last known coarse location. Whichever location arrives first starts GetAllData, which
 * reverse-geocodes the point and reads the weather from the government nowcast feed, falling back
 * to OpenWeatherMap, before writing the result. The fields are shared between the UI-thread
 * callbacks and that background task, and the flags problem, movedon and found decide which path
 * wins.
 */
package com.brabevo.taxican;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity implements LocationListener {

	/**
	 * Assigned only on the online-with-providers path, so onPause must null-check it.
	 */
	private LocationManager locationManager;
	/**
	 * Stays 0 until either the live fix or the last known location overwrites it. Both happen
	 * before GetAllData reads it.
	 */
	private double latitude=0;
	private double longitude=0;
	/**
	 * These date and time fields are filled only on the lookup path and are sent as plain numbers.
	 * Month follows Calendar.MONTH, where January is 0. Week day follows Calendar.DAY_OF_WEEK,
	 * where Sunday is 1.
	 */
	private int hourOfDay;
	private int minuteOfDay;
	private int weekDay;
	private int month;
	private int date;
	/**
	 * The value is 0 when no government condition was found, 100 or 200 from getGovWeatherCode, an
	 * OpenWeatherMap id, or -1 if that id could not be read.
	 */
	private int weatherCode;
	private String route;
	private String neighborhood;
	private String country;
	private String weatherDescription;
	private Calendar starttime;
	/**
	 * The extra holds either a status word ("nodata", "nolocation", "deviceonly", "problem") or
	 * the ten-field comma-separated record built in GetAllData.
	 */
	public static final String EXTRA_DATA = "com.example.taxican.DATA";
	private Intent finalintent;
	/**
	 * Any network or JSON failure sets this flag. Once it is set, the whole result collapses to
	 * "problem".
	 */
	private boolean problem;
	/**
	 * The timeout sets this flag when it gives up on a live fix, so a fix that arrives late is
	 * ignored in onLocationChanged.
	 */
	private boolean movedon;
	/**
	 * onLocationChanged sets this flag, and it stops the 10-second fallback from starting a second
	 * lookup.
	 */
	private boolean found;
	private static final String APIKey="YOUR_GOOGLE_API_KEY";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onStart(){
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Flags are reset on every resume so that an earlier run's outcome cannot leak into this
		// one.
		problem=false;
		movedon=false;
		found=false;
		setContentView(R.layout.activity_main);

		LinearLayout loadingPanel = (LinearLayout) findViewById(R.id.loadingPanel);
		// Fades the panel from fully transparent to opaque over 2000 ms.
		Animation a = new AlphaAnimation(0.00f, 1.00f); a.setDuration(2000);
		loadingPanel.startAnimation(a); loadingPanel.setVisibility(View.VISIBLE);

		TimeZone timezoneSG = TimeZone.getTimeZone("Asia/Singapore");
		java.util.Locale locale = new java.util.Locale("English");
		// Time is read in the Singapore zone whatever the device's own zone is, so an hour of 14
		// means 14:00 Singapore time.
		starttime = Calendar.getInstance(timezoneSG,locale);

		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// If Play services are unavailable, the dialog is shown but the flow carries on
		// regardless. The value 9000 is only the request code passed with the dialog.
		if (result!=ConnectionResult.SUCCESS){
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result, this, 9000);
			if (errorDialog != null){
				ErrorDialogFragment errorFragment = new ErrorDialogFragment();
				errorFragment.setDialog(errorDialog);
				errorFragment.show(getSupportFragmentManager(), "Location Updates");
			}
		}

		// This setting is a comma-separated list of enabled providers. Null or empty means no
		// provider is on.
		String allowed = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		finalintent = new Intent(this, DisplayResult.class);

		// Connectivity is checked first, so an offline device reports "nodata" even when location
		// is also off.
		if (!isOnline()) {

			finalintent.putExtra(EXTRA_DATA, "nodata");

			// The 2-second delay keeps the loading panel on screen before switching. Calling
			// finish() first keeps this screen off the back stack.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
					startActivity(finalintent);}}, 2000);
		} else if (allowed ==null || allowed.equals("")){

			finalintent.putExtra(EXTRA_DATA, "nolocation");

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
					startActivity(finalintent);}}, 2000);
		} else {

			// The time is captured here at resume, not when the lookup finishes, so slow network
			// calls do not shift it.
			weekDay=starttime.get(Calendar.DAY_OF_WEEK);
			hourOfDay=starttime.get(Calendar.HOUR_OF_DAY);
			minuteOfDay=starttime.get(Calendar.MINUTE);
			month=starttime.get(Calendar.MONTH);
			date=starttime.get(Calendar.DAY_OF_MONTH);
			locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			// A null looper delivers the single fix on the calling thread's looper, here the main
			// thread.
			locationManager.requestSingleUpdate(criteria, this, null);

			LinearLayout progress = (LinearLayout) findViewById(R.id.progress);
			// Tapping the progress area only reveals the relak view. It has no effect on the
			// lookup.
			progress.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					TextView relak = (TextView) findViewById(R.id.relak);
					relak.setVisibility(View.VISIBLE);
				}});

			// If no fix has arrived after 10 seconds, fall back to the last known location
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					if (!found){

						// Both this runnable and onLocationChanged run on the main thread, so
						// setting movedon here reliably shuts out any later fix.
						movedon=true;
						Criteria criteria = new Criteria();
						criteria.setAccuracy(Criteria.ACCURACY_COARSE);
						// The true argument limits the choice to enabled providers, and coarse
						// accuracy lets the network provider win when it is on.
						String best = locationManager.getBestProvider(criteria, true);
						Location loc = locationManager.getLastKnownLocation(best);

						// When the best coarse provider is GPS, the device is treated as GPS-only
						// and "deviceonly" is reported. Any cached location fetched above is
						// discarded.
						if (best.equals(LocationManager.GPS_PROVIDER)){

							finalintent.putExtra(EXTRA_DATA, "deviceonly");

							finish();
							startActivity(finalintent);

						}else if (loc==null){

							finalintent.putExtra(EXTRA_DATA, "problem");

							finish();
							startActivity(finalintent);

						}else {

							latitude=loc.getLatitude();
							longitude=loc.getLongitude();
							// The lookup continues with the cached coordinates in place of a live
							// fix.
							new GetAllData().execute();
						}}}}, 10000);
		}
	}

	@Override
	protected void onPause() {
		// Updates are removed and the activity finishes whenever it leaves the foreground, so the
		// next visit starts from a fresh instance.
		if (locationManager != null) locationManager.removeUpdates(this);
		finish();
		super.onPause();
	}

	/**
	 * Performs a GET on the current-weather endpoint, which can be overridden with the
	 * taxican.weather.url system property, and returns the first entry of the "weather" array. It
	 * returns null and sets problem on any network or parse error.
	 */
	public JSONObject getWeatherObj(double lat, double lng) {

		String weatherResult = "";
		JSONObject JSONWeather = null;

		String BASE_URL = System.getProperty("taxican.weather.url", "http://api.openweathermap.org/data/2.5/weather?");
		// Coordinates are appended through double-to-string conversion. For example, 1.3521 and
		// 103.8198 give "lat=1.3521&lon=103.8198".
		String full_url = BASE_URL+"lat="+lat+"&lon="+lng;

		try {
			URL myUrl = new URL(full_url);
			HttpURLConnection con = (HttpURLConnection) myUrl.openConnection();      
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.setDoOutput(false);			
			con.connect();

			StringBuffer buffer = new StringBuffer();
			InputStream is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = br.readLine()) != null ) {
				// Lines are rejoined with CRLF. The JSON parser ignores that whitespace.
				buffer.append(line+"\r\n");
			}

			is.close();
			con.disconnect();
			weatherResult = buffer.toString();

		} catch (Throwable t) {
			t.printStackTrace();
			problem=true;
			return null;
		}

		try {
			JSONObject weatherObj = new JSONObject(weatherResult);
			// Only the first condition in the array is used. An empty array throws and is treated
			// as a failure.
			JSONWeather = weatherObj.getJSONArray("weather").getJSONObject(0);
		} catch (Throwable t) {
			t.printStackTrace();
			problem=true;
			return null;
		}

		return JSONWeather;
	}

	/**
	 * Reads the numeric "id" of a weather entry. It returns -1 and sets problem when the field is
	 * missing or not a number.
	 */
	public int getWeatherCode(JSONObject JSONWeather) {
		int weatherid = -1;
		try {
			weatherid = JSONWeather.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
			problem=true;
			return -1;
		}
		return weatherid;
	}

	/**
	 * Reads the "description" text. It returns "" and sets problem when the field is missing.
	 */
	public String getWeatherDescription(JSONObject JSONWeather) {
		String description = "";
		try {
			description = JSONWeather.getString("description");
		} catch (JSONException e) {
			e.printStackTrace();
			problem=true;
			return "";
		}
		return description;
	}

	/**
	 * Reverse-geocodes through the geocoding endpoint, for example "...latlng=1.35,103.8&key=...",
	 * and returns the address_components of the first result. Null means a network failure or an
	 * empty or malformed response, and problem is then set.
	 */
	public JSONArray address (double lat, double lng) {

		String addressResult = "";
		JSONArray JSONResults = null;

		String BASE_URL = System.getProperty("taxican.geocode.url", "https://maps.googleapis.com/maps/api/geocode/json?latlng=");
		String full_url = BASE_URL+lat+","+lng+"&key="+APIKey;

		try {
			URL myUrl = new URL(full_url);
			HttpURLConnection con = (HttpURLConnection) myUrl.openConnection();      
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.setDoOutput(false);			
			con.connect();

			StringBuffer buffer = new StringBuffer();
			InputStream is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = br.readLine()) != null ) {
				buffer.append(line+"\r\n");
			}

			is.close();
			con.disconnect();
			addressResult = buffer.toString();

		} catch (Throwable t) {
			t.printStackTrace();
			problem=true;
			return null;
		}

		try {

			JSONObject addressObj = new JSONObject(addressResult);
			JSONArray addressArray = addressObj.getJSONArray("results");
			// An empty "results" array makes this throw, so an unknown place is reported as a
			// failure rather than an empty address.
			JSONObject resultObj = addressArray.getJSONObject(0);
			JSONResults = resultObj.getJSONArray("address_components");

		} catch (Throwable t) {
			t.printStackTrace();
			problem=true;
			return null;
		}

		return JSONResults;
	}

	/**
	 * Always returns a two-element list [route, neighborhood], using "" for a part it did not
	 * find, or null after a JSON error. For example, components typed route "Orchard Road" and
	 * neighborhood "Orchard" give ["Orchard Road", "Orchard"].
	 */
	public ArrayList<String> addressList(JSONArray JSONResults) {
		try {
			boolean foundroute = false;
			boolean foundneighborhood = false;
			String neighborhood="";
			String route="";

			int myLength;

			// Null input skips the loop and yields ["", ""].
			if (JSONResults == null){
				myLength=0;
			}
			else {
				myLength=JSONResults.length();
			}

			for (int i=0; i<myLength; i++){
				// The scan stops once both parts are found. Until then a later route or
				// neighborhood overwrites an earlier one.
				if (foundroute && foundneighborhood){
					break;
				}

				JSONObject component = JSONResults.getJSONObject(i);
				JSONArray types = component.getJSONArray("types");
				// Only the first type of each component is tested, so a component listing
				// "neighborhood" second is not matched.
				String category = types.getString(0);

				if (category.equals("route")){
					route = component.getString("long_name");
					foundroute = true;
				}

				if (category.equals("neighborhood")){
					neighborhood = component.getString("long_name");
					foundneighborhood = true;
				}
			}

			ArrayList<String> addressArray = new ArrayList<String>();

			if (foundroute) {
				addressArray.add(route);
			}else { 
				addressArray.add("");
			}

			if (foundneighborhood) {
				addressArray.add(neighborhood);
			}else {
				addressArray.add("");
			}

			return addressArray;

		} catch (JSONException e) {
			e.printStackTrace();
			problem=true;
			return null;
		}
	}

	/**
	 * Returns the long_name of the first component whose first type is "country", or "" when there
	 * is none. It also returns "" on a JSON error, after setting problem.
	 */
	public String country(JSONArray JSONResults) {
		try{
			int myLength;
			boolean foundCountry = false;
			String country="";

			if (JSONResults == null){
				myLength=0;
			}
			else {
				myLength=JSONResults.length();
			}

			for (int i=0; i<myLength; i++){
				if (foundCountry){
					break;
				}

				JSONObject component = JSONResults.getJSONObject(i);

				JSONArray types = component.getJSONArray("types");
				String category = types.getString(0);

				if (category.equals("country")){
					country = component.getString("long_name");
					foundCountry = true;
				}
			}

			if (foundCountry){
				return country;
			} else {
				return "";
			}

		} catch (JSONException e) {
			e.printStackTrace();
			problem=true;
			return "";
		}
	}

	@Override
	public void onLocationChanged(Location location) {	
		// Each accepted fix starts one GetAllData. A fix after the timeout has fired is dropped,
		// because the fallback has already started or ended the flow.
		if (!movedon){
			latitude= location.getLatitude();
			longitude= location.getLongitude();
			found=true;
			new GetAllData().execute();
		}
	}	

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {}

	@Override
	public void onProviderEnabled(String s) {}

	@Override
	public void onProviderDisabled(String s) {}

	/**
	 * Wraps a dialog built elsewhere so the support fragment manager can show it. setDialog must
	 * be called before show.
	 */
	public static class ErrorDialogFragment extends DialogFragment{
		private Dialog mDialog=null;

		public void setDialog(Dialog dialog) {
			mDialog = dialog;}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState){
			return mDialog;}}

	// Maps neighborhood names to the region names used in the government weather feed
	public Properties buildXmlRegionList(){
		// Keys must match the geocoder's neighborhood long_name exactly, case included. Several
		// neighborhoods share one feed region, for example every Marina area maps to "City".
		Properties xmlregion = new Properties();
		xmlregion.put("Ang Mo Kio", "Ang Mo Kio");
		xmlregion.put("Bedok", "Bedok");
		xmlregion.put("Bishan", "Bishan");
		xmlregion.put("Boon Lay", "Jurong Industrial Estate");
		xmlregion.put("Bukit Batok", "Bukit Batok");
		xmlregion.put("Bukit Merah", "Pasir Panjang");
		xmlregion.put("Bukit Panjang", "Bukit Panjang");
		xmlregion.put("Bukit Timah", "Bukit Timah");
		xmlregion.put("Central Area", "City");
		xmlregion.put("Central Water Catchment", "Macritchie Reservoir");
		xmlregion.put("Changi", "Changi");
		xmlregion.put("Changi Bay", "Changi");
		xmlregion.put("Changi East", "Changi");
		xmlregion.put("Changi Village", "Changi");
		xmlregion.put("Choa Chu Kang", "Choa Chu Kang");
		xmlregion.put("Clementi", "Clementi");
		xmlregion.put("Downtown Core", "City");
		xmlregion.put("Geylang", "Macpherson");
		xmlregion.put("Hong Kah", "Jurong east/west");
		xmlregion.put("Hougang", "Hougang");
		xmlregion.put("Joo Koon", "Joo Koon");
		xmlregion.put("Jurong East", "Jurong east/west");
		xmlregion.put("Jurong Lake", "Jurong east/west");
		xmlregion.put("Jurong West", "Jurong east/west");
		xmlregion.put("Jurong West Central", "Jurong east/west");
		xmlregion.put("Kallang", "Kallang");
		xmlregion.put("Kallang Bahru", "Kallang");
		xmlregion.put("Katong", "Katong");
		xmlregion.put("Lim Chu Kang", "Lim Chu Kang");
		xmlregion.put("Mandai", "Woodlands");
		xmlregion.put("Marina Centre", "City");
		xmlregion.put("Marina East", "City");
		xmlregion.put("Marina South", "City");
		xmlregion.put("Marine Parade", "Marine Parade");
		xmlregion.put("Museum", "City");
		xmlregion.put("Newton", "City");
		xmlregion.put("North Eastern Islands", "Pulau Ubin");
		xmlregion.put("Novena", "Holland Village");
		xmlregion.put("Orchard", "City");
		xmlregion.put("Outram", "City");
		xmlregion.put("Pasir Ris", "Pasir Ris");
		xmlregion.put("Paya Lebar", "Tampines");
		xmlregion.put("Pioneer", "Jurong Industrial Estate");
		xmlregion.put("Potong Pasir", "Toa Payoh");
		xmlregion.put("Punggol", "Punggol");
		xmlregion.put("Queenstown", "Queenstown");
		xmlregion.put("River Valley", "City");
		xmlregion.put("Rochor", "City");
		xmlregion.put("Seletar", "Seletar");
		xmlregion.put("Sembawang", "Sembawang");
		xmlregion.put("Sengkang", "Sengkang");
		xmlregion.put("Senoko", "Senoko");
		xmlregion.put("Serangoon", "Serangoon");
		xmlregion.put("Serangoon Gardens", "Serangoon");
		xmlregion.put("Serangoon North", "Serangoon");
		xmlregion.put("Siglap", "Bedok");
		xmlregion.put("Simpang", "Yishun");
		xmlregion.put("Singapore River", "City");
		xmlregion.put("Southern Islands", "Sentosa");
		xmlregion.put("Straits View", "City");
		xmlregion.put("Sungei Kadut", "Yishun");
		xmlregion.put("Tampines", "Tampines");
		xmlregion.put("Tampines North", "Tampines");
		xmlregion.put("Tanglin", "Holland Village");
		xmlregion.put("Tengah", "Jurong east/west");
		xmlregion.put("Toa Payoh", "Toa Payoh");
		xmlregion.put("Toh Guan", "Jurong east/west");
		xmlregion.put("Tuas", "Tuas");
		xmlregion.put("Tuas South", "Tuas");
		xmlregion.put("Ubi", "Tampines");
		xmlregion.put("Wenya", "Jurong east/west");
		xmlregion.put("Western Islands", "Jurong Island");
		xmlregion.put("Woodlands", "Woodlands");
		xmlregion.put("Yishun", "Yishun");
		xmlregion.put("Yuhua", "Jurong east/west");
		xmlregion.put("Yunna", "Jurong east/west");
		return xmlregion;
	}

	/**
	 * Fetches the nowcast feed, which can be overridden with taxican.nowcast.url, as one string.
	 * It returns "" and sets problem on failure.
	 */
	public String parseXml(){

		String XMLResult = "";

		String BASE_URL = System.getProperty("taxican.nowcast.url", "http://www.weather.gov.sg/wip/pp/rndops/web/rss/rssNcast_NEW.xml");

		try {
			URL myUrl = new URL(BASE_URL);
			HttpURLConnection con = (HttpURLConnection) myUrl.openConnection();      
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.setDoOutput(false);			
			con.connect();

			StringBuffer buffer = new StringBuffer();
			InputStream is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = br.readLine()) != null ) {
				// Lines are joined with spaces so that text split across lines stays separated,
				// which keeps the fixed-width window in getGovWeather readable.
				buffer.append(line+" ");
			}

			is.close();
			con.disconnect();
			XMLResult = buffer.toString();

		} catch (Throwable t) {
			t.printStackTrace();
			problem=true;
		}
		return XMLResult;
	}

	/**
	 * Finds the first occurrence of the region name in upper case and matches the next 20
	 * characters against conditions in a fixed order. For example, "BEDOK Thundery Showers" with
	 * region "Bedok" yields "Thundery Showers". "Partly Cloudy" must be tested before "Cloudy",
	 * because the shorter word is contained in the longer one.
	 */
	public String getGovWeather(String XMLResult, String strregion){
		String govWeatherDescription="";

		if (strregion.equals("") || XMLResult.equals("")){
			govWeatherDescription="";
		} else if (XMLResult.contains(strregion.toUpperCase())){
			int indexStart = XMLResult.indexOf(strregion.toUpperCase());
			int length=strregion.length();
			// The window starts right after the region name and spans exactly 20 characters, so a
			// condition longer than what fits after the gap is cut off.
			String stringWeather=XMLResult.substring((indexStart+length),(indexStart+20+length));
			stringWeather=stringWeather.toLowerCase();
			if (stringWeather.contains(("Fair").toLowerCase())) govWeatherDescription="Clear Sky";
			else if (stringWeather.contains(("Partly Cloudy").toLowerCase())) govWeatherDescription="Partly Cloudy";
			else if (stringWeather.contains(("Cloudy").toLowerCase())) govWeatherDescription="Cloudy";
			else if (stringWeather.contains(("Hazy").toLowerCase())) govWeatherDescription="Hazy";
			else if (stringWeather.contains(("Windy").toLowerCase())) govWeatherDescription="Windy";
			else if (stringWeather.contains(("Rain").toLowerCase())) govWeatherDescription="Rain";
			else if (stringWeather.contains(("Passing Showers").toLowerCase())) govWeatherDescription="Passing Showers";
			else if (stringWeather.contains(("Thundery Showers").toLowerCase())) govWeatherDescription="Thundery Showers";
			else if (stringWeather.contains(("Showers").toLowerCase())) govWeatherDescription="Showers";
			else govWeatherDescription="";		
		} else{
			govWeatherDescription="";		
		}

		return govWeatherDescription;
	}

	/**
	 * Rain and shower conditions give 200, dry conditions give 100, and "" or any other text gives
	 * 0. A result of 0 triggers the OpenWeatherMap fallback.
	 */
	public int getGovWeatherCode(String govWeatherDescription){
		int govweathercode=0;

		if (govWeatherDescription.equals("")) govweathercode=0;
		else if (govWeatherDescription.equals("Rain") || govWeatherDescription.equals("Passing Showers") || govWeatherDescription.equals("Showers") || govWeatherDescription.equals("Thundery Showers")) govweathercode=200;
		else if (govWeatherDescription.equals("Clear Sky") || govWeatherDescription.equals("Partly Cloudy") || govWeatherDescription.equals("Cloudy") || govWeatherDescription.equals("Hazy") || govWeatherDescription.equals("Windy")) govweathercode=100;

		return govweathercode;
	}

	/**
	 * Network calls run in doInBackground off the main thread. onPostExecute then switches screens
	 * on the main thread.
	 */
	private class GetAllData extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... arg0) {

			// Null here means geocoding failed and problem is already set, so the result becomes
			// "problem".
			JSONArray JSONResults = address(latitude, longitude);

			if (JSONResults!=null){
				ArrayList<String> ret = addressList(JSONResults);
				country=country(JSONResults);

				// ret is null only after a JSON error in addressList. In that case route and
				// neighborhood stay unset.
				if (ret != null){
					route = ret.get(0);
					neighborhood = ret.get(1);

					String XMLResult=parseXml();
					Properties xmlregion = buildXmlRegionList();
					// An empty or unmapped neighborhood has no key, so getProperty returns null
					// and weatherCode becomes 0.
					String strregion = xmlregion.getProperty(neighborhood);

					if (strregion==null){
						weatherCode=0;
						weatherDescription="";
					} else {
						weatherDescription=getGovWeather(XMLResult, strregion);
						weatherCode=getGovWeatherCode(weatherDescription);
					}
				}

				// OpenWeatherMap is used when the government feed gave no known condition, or the
				// neighborhood has no region, or the address could not be read (problem is then
				// set). This only runs when geocoding succeeded.
				if (weatherDescription == null || weatherDescription.equals("") || weatherCode==0){
					JSONObject JSONWeather = getWeatherObj(latitude, longitude);
					if (JSONWeather != null){
						weatherCode=getWeatherCode(JSONWeather);
						weatherDescription=getWeatherDescription(JSONWeather);
					}
				}
			}

			if (!problem) {					
				// The record has ten fields in this fixed order, joined with ", ". The minute is
				// not zero-padded, so 14:05 appears as "14, 5".
				finalintent.putExtra(EXTRA_DATA, neighborhood+", "+route+", "+country+", "+weatherCode+", "+hourOfDay+", "+minuteOfDay+", "+weekDay+", "+month+", "+date+", "+weatherDescription);
			} else {
				finalintent.putExtra(EXTRA_DATA, "problem");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result){
			// The result is shown after a further 2 seconds, matching the delay used on the
			// failure paths.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
					startActivity(finalintent);}}, 2000);
		}
	}

	/**
	 * Returns true when the active network is connected or still connecting. No active network
	 * gives false.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
}
