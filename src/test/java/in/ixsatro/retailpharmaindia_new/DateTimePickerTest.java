/*
 * Checks the date-and-time picker dialog through MainActivity under Robolectric, covering the
 * pickup field, the reminder button and a directly built time-only fragment. Each test opens the
 * dialog from a view, and finds it under the tag "dateTimePicker" after the main looper has run
 * the fragment transaction. It then sets both pickers and taps OK or Cancel, and checks what comes
 * back: the pickup text, the scheduled alarm and its broadcast, the reminder line, tab visibility
 * and underline colours, or the listener calls. One test fires ReminderBroadcastReceiver directly
 * and inspects the posted notification.
 */
package in.ixsatro.retailpharmaindia_new;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import in.ixsatro.retailpharmaindia_new.widget.DateTimePickerDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DateTimePickerTest {

	/**
	 * Kept so a test can recreate the activity; after that, activity must be read again from it.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// setup() runs create, start, post-create, resume and visible, so views are laid out and
		// clickable before each test.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** Lets the fragment transaction run and returns the picker dialog it shows. */
	private Dialog shownDialog() {
		// The fragment is added by a committed transaction that runs on the main looper, so
		// without idling first findFragmentByTag finds nothing.
		ShadowLooper.idleMainLooper();
		return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dateTimePicker"))
				.getDialog();
	}

	/**
	 * Writes both pickers whether or not they are shown; month is zero-based, as Calendar.MARCH is
	 * 2. Which fields reach the result is left for each test to check.
	 */
	private void pick(Dialog dialog, int year, int month, int day, int hour, int minute) {
		((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(year, month, day);
		TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.timePicker);
		// hour is on the 24-hour clock, so 14 is 2 PM.
		timePicker.setHour(hour);
		timePicker.setMinute(minute);
	}

	@Test
	public void pickupDateOkWritesTheDateAndCancelLeavesIt() {
		TextView pickup = activity.findViewById(R.id.prescriptionPickupEditText);
		// The first opening comes from focus and the second, at the performClick below, from a
		// tap, so both triggers are covered.
		pickup.requestFocus();
		Dialog dialog = shownDialog();
		// The pickup dialog asks for a date only, so the time picker is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.timePicker).getVisibility());
		pick(dialog, 2027, Calendar.MARCH, 5, 10, 0);
		dialog.findViewById(R.id.okTextView).performClick();
		// Month and day are zero-padded: MARCH and 5 become "03" and "05".
		assertEquals("2027-03-05", pickup.getText().toString());

		pickup.performClick();
		dialog = shownDialog();
		pick(dialog, 2028, Calendar.JUNE, 1, 10, 0);
		// Cancel must leave the earlier date untouched.
		dialog.findViewById(R.id.cancelTextView).performClick();
		assertEquals("2027-03-05", pickup.getText().toString());
	}

	@Test
	public void pickupDialogThatARotationRecreatesStillWritesTheDate() {
		activity.findViewById(R.id.prescriptionPickupEditText).performClick();
		shownDialog();
		// recreate() destroys the activity and builds a new one, so the old reference is replaced;
		// the restored dialog must write into the new activity's field.
		activity = controller.recreate().get();
		// This finds the fragment the framework restored under the same tag, not a freshly shown
		// one.
		Dialog dialog = shownDialog();
		pick(dialog, 2027, Calendar.MARCH, 5, 10, 0);
		dialog.findViewById(R.id.okTextView).performClick();
		assertEquals("2027-03-05",
				((TextView) activity.findViewById(R.id.prescriptionPickupEditText)).getText().toString());
	}

	@Test
	public void reminderOkSchedulesOneRtcAlarmForTheReceiverAndShowsTheLine() {
		activity.findViewById(R.id.reminderImageButton).performClick();
		Dialog dialog = shownDialog();
		pick(dialog, 2027, Calendar.MARCH, 5, 14, 30);
		dialog.findViewById(R.id.okTextView).performClick();

		List<ScheduledAlarm> alarms = shadowOf(activity.getSystemService(AlarmManager.class))
				.getScheduledAlarms();
		// One OK tap must schedule exactly one alarm.
		assertEquals(1, alarms.size());
		assertEquals(AlarmManager.RTC, alarms.get(0).getType());
		// A cleared Calendar in the default time zone has zero seconds and milliseconds, so
		// expected is 2027-03-05 14:30:00.000 local time.
		Calendar expected = Calendar.getInstance();
		expected.clear();
		expected.set(2027, Calendar.MARCH, 5, 14, 30);
		// Comparing whole seconds ignores any milliseconds the scheduled time carries.
		assertEquals(expected.getTimeInMillis() / 1000, alarms.get(0).getTriggerAtMs() / 1000);
		// operation is the alarm's PendingIntent; its saved intent must target the receiver and
		// carry the reminder text.
		Intent broadcast = shadowOf(alarms.get(0).operation).getSavedIntent();
		assertEquals(ReminderBroadcastReceiver.class.getName(), broadcast.getComponent().getClassName());
		assertEquals("Submit your prescription", broadcast.getStringExtra("REMINDER_TEXT"));

		TextView line = activity.findViewById(R.id.reminderTextView);
		assertEquals(View.VISIBLE, line.getVisibility());
		// 14:30 is shown as "02:30 PM", with the full month name and a zero-padded day.
		assertEquals("REMINDER SET FOR: March 05, 2027 @ 02:30 PM...", line.getText().toString());
	}

	/**
	 * Assumes the underline's background is a ColorDrawable; any other drawable throws
	 * ClassCastException here.
	 */
	private int color(Dialog dialog, int viewId) {
		return ((ColorDrawable) dialog.findViewById(viewId).getBackground()).getColor();
	}

	@Test
	public void dateAndTimeTabsSwapThePickersAndTheirUnderlines() {
		activity.findViewById(R.id.reminderImageButton).performClick();
		Dialog dialog = shownDialog();
		View datePicker = dialog.findViewById(R.id.datePicker);
		View timePicker = dialog.findViewById(R.id.timePicker);
		// The reminder dialog opens on the date tab.
		assertEquals(View.GONE, timePicker.getVisibility());

		// Tapping a tab swaps which picker is visible and which underline takes the selected
		// colour.
		dialog.findViewById(R.id.timeTabLinearLayout).performClick();
		assertEquals(View.GONE, datePicker.getVisibility());
		assertEquals(View.VISIBLE, timePicker.getVisibility());
		assertEquals(activity.getColor(R.color.dtpdf_time_underview_selected), color(dialog, R.id.timeUnderView));
		assertEquals(activity.getColor(R.color.dtpdf_date_underview_unselected), color(dialog, R.id.dateUnderView));

		dialog.findViewById(R.id.dateTabLinearLayout).performClick();
		assertEquals(View.VISIBLE, datePicker.getVisibility());
		assertEquals(View.GONE, timePicker.getVisibility());
		assertEquals(activity.getColor(R.color.dtpdf_time_underview_unselected), color(dialog, R.id.timeUnderView));
		assertEquals(activity.getColor(R.color.dtpdf_date_underview_selected), color(dialog, R.id.dateUnderView));
	}

	@Test
	public void theFiredReminderPostsANotificationThatOpensMainActivity() {
		// An explicit intent reaches the receiver without a manifest filter; idling the looper
		// delivers it.
		activity.sendBroadcast(new Intent(activity, ReminderBroadcastReceiver.class)
				.putExtra("REMINDER_TEXT", "Submit your prescription"));
		ShadowLooper.idleMainLooper();

		List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class))
				.getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Submit your prescription",
				posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's content intent must open MainActivity.
		assertEquals(MainActivity.class.getName(),
				shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void timeOnlyDialogShowsOnlyTheTimePickerAndHandsOnTheTimeOrTheCancel() {
		// Records each listener call in order as "id/type" followed by the time or "cancel".
		final List<String> calls = new ArrayList<>();
		DateTimePickerDialogFragment.OnDateTimeSetListener listener = new DateTimePickerDialogFragment.OnDateTimeSetListener() {
			@Override
			public void onDateTimeSet(int id, byte type, Calendar calendar) {
				calls.add(id + "/" + type + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
			}

			@Override
			public void onCancel(int id, byte type) {
				calls.add(id + "/" + type + " cancel");
			}
		};
		byte timeOnly = DateTimePickerDialogFragment.TYPE_TIME_ONLY;

		// Shown under the same tag that shownDialog looks up.
		DateTimePickerDialogFragment.getInstance(7, timeOnly, activity, listener)
				.show(activity.getFragmentManager(), "dateTimePicker");
		Dialog dialog = shownDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.dateTabLinearLayout).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.datePicker).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.timePicker).getVisibility());
		// The date set here is not checked, as the listener records only hour and minute.
		pick(dialog, 2027, Calendar.MARCH, 5, 9, 45);
		dialog.findViewById(R.id.okTextView).performClick();

		DateTimePickerDialogFragment.getInstance(8, timeOnly, activity, listener)
				.show(activity.getFragmentManager(), "dateTimePicker");
		shownDialog().findViewById(R.id.cancelTextView).performClick();

		// "7/2 9:45" is id 7, TYPE_TIME_ONLY printed as 2, and 9:45 without zero-padding; the
		// second dialog's Cancel reports id 8 with the same type.
		assertEquals(Arrays.asList("7/2 9:45", "8/2 cancel"), calls);
	}
}
