/*
 * Checks MainActivity's start-up state and its link to the about screen under Robolectric. The
 * first test launches through the package's launch intent, then checks the form's edit fields, the
 * laid-out camera button, the hidden reminder line and the action bar's background resource. The
 * second taps the about link, follows the started intent into AboutUsActivity and compares its
 * text with the about_text string.
 */
package in.ixsatro.retailpharmaindia_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensWithTheFormTheActionBarBackgroundAndNoReminderLine() {
		Context context = RuntimeEnvironment.getApplication();
		// The manifest's launcher entry must name MainActivity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		int[] fields = { R.id.firstNameEditText, R.id.lastNameEditText, R.id.phoneEditText,
				R.id.emailEditText, R.id.addressEditText, R.id.prescriptionPickupEditText };
		for (int field : fields) {
			assertTrue(activity.findViewById(field) instanceof EditText);
		}
		// A width above zero shows the camera button was laid out, not just inflated.
		assertTrue(activity.findViewById(R.id.clickImageButton).getWidth() > 0);
		assertEquals(View.GONE, activity.findViewById(R.id.reminderTextView).getVisibility());

		// The action bar container is found by its platform id, since the app has no id of its own
		// for it.
		View container = activity.getWindow().getDecorView().findViewById(
				Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
		// The background is read from the view's private field mBackground by reflection, and then
		// compared by the resource id it was created from.
		Drawable background = ReflectionHelpers.getField(container, "mBackground");
		assertEquals(R.drawable.action_bar_background, shadowOf(background).getCreatedFromResId());
	}

	@Test
	public void aboutUsTextStartsAboutUsActivityThatShowsTheAboutText() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.aboutUsTextView).performClick();

		// The tap must start exactly the activity named here.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutUsActivity.class.getName(), started.getComponent().getClassName());
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, started).setup().get();
		assertEquals(activity.getString(R.string.about_text),
				((TextView) about.findViewById(R.id.aboutTextView)).getText().toString());
	}
}
