/*
 * Shows one line of text for the intent's EXTRA_DATA. Each of four status codes maps to its own
 * fixed message. Any other string is read as a ten-field payload and formatted into the result
 * sentence.
 */
package com.brabevo.taxican;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Locale;

public class DisplayResult extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_result);
		TextView result = (TextView) findViewById(R.id.result);
		String data = getIntent().getStringExtra(MainActivity.EXTRA_DATA);

		if (data.equals("nodata")) result.setText(R.string.nodata);
		else if (data.equals("nolocation")) result.setText(R.string.nolocation);
		else if (data.equals("deviceonly")) result.setText(R.string.deviceonly);
		else if (data.equals("problem")) result.setText(R.string.problem);
		else {
			// The payload of MainActivity's GetAllData: neighborhood, route, country, weather code,
			// hour, minute, weekday (1 is Sunday), month (0 is January), date, weather description.
			String[] field = data.split(", ", 10);
			// English symbols keep the names from following the device locale. getWeekdays()[1] is
			// "Sunday", because index 0 is empty, and getMonths()[0] is "January". The split limit
			// of 10 keeps any ", " inside the description whole in field[9]. The weather code in
			// field[3] is not shown.
			DateFormatSymbols symbols = new DateFormatSymbols(Locale.ENGLISH);
			result.setText(getString(R.string.result, field[0], field[1], field[2], field[9],
					symbols.getWeekdays()[Integer.parseInt(field[6])], field[8],
					symbols.getMonths()[Integer.parseInt(field[7])],
					Integer.parseInt(field[4]), Integer.parseInt(field[5])));
		}
	}
}
