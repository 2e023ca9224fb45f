/*
 * Stand-in for the support library's AppCompatActivity, which can't be had on this build (see
 * README): an Activity with only the member the app calls, handing on to the platform's action bar.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {

	/**
	 * Returns the platform ActionBar, unlike the library, which returns its own support ActionBar.
	 */
	public ActionBar getSupportActionBar() {
		return getActionBar();
	}
}
