/*
 * Shows today's quote picture full screen in a bare ImageView when the file for today exists.
 */
package app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ImageView;

import java.io.File;
import java.util.Calendar;

import app.config.BaseActivity;

/** The quotes screen: today's quote picture, as BaseActivity2.downloadDailyImage saved it. */
public class sQuote extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView quote = new ImageView(this);
		// Named by the full month name and two-digit day, e.g. March_05.png on 5 March.
		File file = new File(BaseActivity.filesDir, DateFormat.format("MMMM_dd", Calendar.getInstance().getTime()) + ".png");
		if (file.exists())
			quote.setImageURI(Uri.fromFile(file));
		setContentView(quote);
	}
}
