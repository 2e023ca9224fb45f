/*
 * Shows the about screen: on creation it only inflates the activity_about_us layout and holds no
 * state.
 */
package in.ixsatro.retailpharmaindia_new;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AboutUsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
	}
}
