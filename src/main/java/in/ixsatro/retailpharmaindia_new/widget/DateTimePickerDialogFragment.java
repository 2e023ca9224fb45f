/*
 * Shows a dialog with a date picker, a time picker, or both behind two tabs, and reports the
 * chosen moment to an OnDateTimeSetListener together with the caller's dialog id and type.
 * getInstance stores the context, id, type and listener. onCreateDialog inflates the layout, shows
 * tabs and pickers according to the type, and recolours the pickers' inner NumberPickers. onClick
 * switches tabs, or on OK or Cancel dismisses the dialog and then calls the listener.
 * setNumberPickerColor sets private NumberPicker fields by reflection and reports whether the text
 * colour was applied.
 */
package in.ixsatro.retailpharmaindia_new.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import in.ixsatro.retailpharmaindia_new.R;

import java.util.Calendar;

/**
 * Dialog that shows a date picker, time picker or both.
 */
public class DateTimePickerDialogFragment extends DialogFragment implements
		View.OnClickListener {

	/**
	 * These type values decide visibility in onCreateDialog. With any other value, the layout's
	 * own visibility is left as it is.
	 */
	public static final byte TYPE_DATE_ONLY = 1;
	public static final byte TYPE_TIME_ONLY = 2;
	public static final byte TYPE_DATE_TIME = 3;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private byte type;
	private int dialogId;
	private Context context;
	private View dateUnderView;
	private View timeUnderView;

	/**
	 * Interface of on date time set listener to get the callback after user
	 * selects date or time.
	 *
	 */
	public interface OnDateTimeSetListener {

		/**
		 * Called when user selects date and time from the
		 * {@link DateTimePickerDialogFragment}
		 * 
		 * @param id
		 *            Id of the dialog from where this callback has called
		 * @param type
		 *            Type of the dialog from where this callback has called
		 * @param calendar
		 *            Set with selected values
		 */
		public void onDateTimeSet(int id, byte type, Calendar calendar);
		
		/**
		 * Called when user cancels date/time selection dialog fragment.
		 */
		public void onCancel(int id, byte type);
	}

	/**
	 * Called after the dialog is dismissed, on OK or Cancel. It stays null when a re-created
	 * fragment's activity does not implement the interface.
	 */
	private OnDateTimeSetListener onDateTimeSetListener;

	/**
	 * Factory that sets the context, id, listener and type on a new instance. The id and type are
	 * also kept in the arguments bundle, so that a fragment the system re-creates gets them back,
	 * with its activity as context and, when the activity implements it, as listener.
	 */
	public static DateTimePickerDialogFragment getInstance(int dialogId,
			byte type, Context context, OnDateTimeSetListener listener) {
		DateTimePickerDialogFragment dateTimePickerDialogFragment = new DateTimePickerDialogFragment();
		dateTimePickerDialogFragment.setContext(context);
		dateTimePickerDialogFragment.setDialogId(dialogId);
		dateTimePickerDialogFragment.setOnDateTimeSetListener(listener);
		dateTimePickerDialogFragment.setType(type);
		Bundle arguments = new Bundle();
		arguments.putInt("dialogId", dialogId);
		arguments.putByte("type", type);
		dateTimePickerDialogFragment.setArguments(arguments);
		return dateTimePickerDialogFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (context == null) {
			// Re-created by the system, which calls no factory.
			setContext(getActivity());
			// The arguments bundle written in getInstance is the only source of the id and type
			// after re-creation.
			setDialogId(getArguments().getInt("dialogId"));
			setType(getArguments().getByte("type"));
			if (context instanceof OnDateTimeSetListener) {
				setOnDateTimeSetListener((OnDateTimeSetListener) context);
			}
		}
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, because setContentView on the dialog attaches the view below.
		View thisView = layoutInflater.inflate(
				R.layout.date_time_picker_dialog_fragment, null);

		LinearLayout dateTabLinearLayout = (LinearLayout) thisView
				.findViewById(R.id.dateTabLinearLayout);
		dateTabLinearLayout.setOnClickListener(this);

		LinearLayout timeTabLinearLayout = (LinearLayout) thisView
				.findViewById(R.id.timeTabLinearLayout);
		timeTabLinearLayout.setOnClickListener(this);

		dateUnderView = thisView.findViewById(R.id.dateUnderView);
		timeUnderView = thisView.findViewById(R.id.timeUnderView);

		View tabDividerView = thisView.findViewById(R.id.tabDividerView);

		datePicker = (DatePicker) thisView.findViewById(R.id.datePicker);
		timePicker = (TimePicker) thisView.findViewById(R.id.timePicker);

		TextView okTextView = (TextView) thisView
				.findViewById(R.id.okTextView);
		okTextView.setOnClickListener(this);

		TextView cancelTextView = (TextView) thisView
				.findViewById(R.id.cancelTextView);
		cancelTextView.setOnClickListener(this);

		switch (type) {

		case TYPE_DATE_ONLY:
			dateTabLinearLayout.setVisibility(View.VISIBLE);
			datePicker.setVisibility(View.VISIBLE);

			timeTabLinearLayout.setVisibility(View.GONE);
			timePicker.setVisibility(View.GONE);

			tabDividerView.setVisibility(View.GONE);

			break;

		case TYPE_TIME_ONLY:
			dateTabLinearLayout.setVisibility(View.GONE);
			datePicker.setVisibility(View.GONE);

			timeTabLinearLayout.setVisibility(View.VISIBLE);
			timePicker.setVisibility(View.VISIBLE);

			tabDividerView.setVisibility(View.GONE);

			break;

		// The date tab starts selected: the date picker shows and the time underline takes its
		// unselected colour. onClick swaps these when a tab is clicked.
		case TYPE_DATE_TIME:
			dateTabLinearLayout.setVisibility(View.VISIBLE);
			datePicker.setVisibility(View.VISIBLE);
			dateUnderView.setVisibility(View.VISIBLE);

			timeTabLinearLayout.setVisibility(View.VISIBLE);
			timePicker.setVisibility(View.GONE);
			timeUnderView.setVisibility(View.VISIBLE);
			timeUnderView.setBackgroundColor(context.getResources().getColor(
					R.color.dtpdf_time_underview_unselected));

			tabDividerView.setVisibility(View.VISIBLE);

			break;
		}

		int textColor = context.getResources().getColor(
				R.color.dtpdf_pickers_text);
		int dividerColor = context.getResources().getColor(
				R.color.dtpdf_pickers_divider);
		LinearLayout linearLayout;
		NumberPicker numberPicker;
		// Walks the DatePicker's internal views by position: child 0, then its child 0, whose
		// first three children are cast to NumberPicker and recoloured in the platform's own
		// order.
		linearLayout = (LinearLayout) datePicker.getChildAt(0);

		linearLayout = (LinearLayout) linearLayout.getChildAt(0);

		numberPicker = (NumberPicker) linearLayout.getChildAt(0);
		setNumberPickerColor(numberPicker, textColor, dividerColor);

		numberPicker = (NumberPicker) linearLayout.getChildAt(1);
		setNumberPickerColor(numberPicker, textColor, dividerColor);

		numberPicker = (NumberPicker) linearLayout.getChildAt(2);
		setNumberPickerColor(numberPicker, textColor, dividerColor);

		try {
			Log.d("TIME_PICKER", "if (" + android.os.Build.VERSION.SDK_INT + " <= " + android.os.Build.VERSION_CODES.GINGERBREAD_MR1 + ")");
			// Picks a view path by release. Up to API 10, the children are only logged. Up to API
			// 16, NumberPickers sit at children 0, 2 and 3 and a TextView at child 1. Later
			// releases take a NumberPicker at child 1 and then go into child 0 for a NumberPicker,
			// a TextView and a NumberPicker. Any failure on these paths is logged and the default
			// colours stay.
			if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
				for (int i = 0; i < timePicker.getChildCount(); i++) {
					Log.e("TIME_PICKER", timePicker.getChildAt(i).toString());
				}
			} else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				linearLayout = (LinearLayout) timePicker.getChildAt(0);

				numberPicker = (NumberPicker) linearLayout.getChildAt(0);
				setNumberPickerColor(numberPicker, textColor, dividerColor);

				TextView textView = (TextView) linearLayout.getChildAt(1);
				textView.setTextColor(textColor);

				numberPicker = (NumberPicker) linearLayout.getChildAt(2);
				setNumberPickerColor(numberPicker, textColor, dividerColor);

				numberPicker = (NumberPicker) linearLayout.getChildAt(3);
				setNumberPickerColor(numberPicker, textColor, dividerColor);
			} else {
				linearLayout = (LinearLayout) timePicker.getChildAt(0);

				numberPicker = (NumberPicker) linearLayout.getChildAt(1);
				setNumberPickerColor(numberPicker, textColor, dividerColor);

				linearLayout = (LinearLayout) linearLayout.getChildAt(0);
				
				numberPicker = (NumberPicker) linearLayout.getChildAt(0);
				setNumberPickerColor(numberPicker, textColor, dividerColor);

				TextView textView = (TextView) linearLayout.getChildAt(1);
				textView.setTextColor(textColor);

				numberPicker = (NumberPicker) linearLayout.getChildAt(2);
				setNumberPickerColor(numberPicker, textColor, dividerColor);
			}
		} catch (Exception e) {
			Log.e("TIME_PICKER", "CAN NOT CHANGE COLOR: ", e);
		}

		// A plain Dialog with no title and a transparent window lets the inflated layout draw its
		// own frame.
		Dialog dialog = new Dialog(context);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);

		dialog.setContentView(thisView);

		return dialog;
	}

	@Override
	public void onClick(View view) {

		// Tab clicks act only for TYPE_DATE_TIME. For the other types, they match no branch and
		// change nothing.
		if (type == TYPE_DATE_TIME && view.getId() == R.id.dateTabLinearLayout) {
			// Date tab selected
			dateUnderView.setBackgroundColor(context.getResources().getColor(
					R.color.dtpdf_date_underview_selected));
			timeUnderView.setBackgroundColor(context.getResources().getColor(
					R.color.dtpdf_time_underview_unselected));

			datePicker.setVisibility(View.VISIBLE);
			timePicker.setVisibility(View.GONE);

		} else if (type == TYPE_DATE_TIME
				&& view.getId() == R.id.timeTabLinearLayout) {
			// Time tab selected
			dateUnderView.setBackgroundColor(context.getResources().getColor(
					R.color.dtpdf_date_underview_unselected));
			timeUnderView.setBackgroundColor(context.getResources().getColor(
					R.color.dtpdf_time_underview_selected));

			datePicker.setVisibility(View.GONE);
			timePicker.setVisibility(View.VISIBLE);

		} else if (view.getId() == R.id.okTextView) {
			// OK button click

			Calendar calendar = Calendar.getInstance();
			// Reads both pickers whatever the type, so a date-only result still carries the time
			// picker's hour and minute. Seconds are set to 0, and milliseconds keep the value from
			// getInstance's current time. getMonth is zero-based, as Calendar expects.
			calendar.set(datePicker.getYear(), datePicker.getMonth(),
					datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
					timePicker.getCurrentMinute(), 0);

			// The dialog is dismissed before the listener runs, so it is already gone when the
			// caller reacts.
			dismiss();

			onDateTimeSetListener.onDateTimeSet(dialogId, type, calendar);

		} else if (view.getId() == R.id.cancelTextView) {
			// Cancel button click
			dismiss();

			onDateTimeSetListener.onCancel(dialogId, type);
		}
	}

	private void setDialogId(int dialogId) {
		this.dialogId = dialogId;
	}

	private void setType(byte type) {
		this.type = type;
	}

	private void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Sets the listener that is called when user selects date, time or both.
	 */
	public void setOnDateTimeSetListener(
			OnDateTimeSetListener onDateTimeSetListener) {
		this.onDateTimeSetListener = onDateTimeSetListener;
	}

	/**
	 * Sets the number picker text and divider colors.
	 */
	public static boolean setNumberPickerColor(NumberPicker np, int textColor, int dividerColor) {
		// count is read once; the loop below looks among these children for the EditText that
		// shows the selected value.
		int count = np.getChildCount();
		
		try {
			// mSelectionDivider is a private field of the platform NumberPicker, and setting it to
			// a ColorDrawable recolours the selection lines. getDeclaredField looks only at the
			// runtime class, so for a subclass the lookup fails and only a warning is logged.
			java.lang.reflect.Field selectionDivider = np.getClass()
					.getDeclaredField("mSelectionDivider");

			selectionDivider.setAccessible(true);
			ColorDrawable colorDrawable = new ColorDrawable(dividerColor);
			selectionDivider.set(np, colorDrawable);
		} catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
			Log.w("DIVIDER_COLOR", "setNumberPickerDividerColor", e);
		}

		for (int i = 0; i < count; i++) {
			View child = np.getChildAt(i);
			if (child instanceof EditText) {
				try {
					// mSelectorWheelPaint draws the values above and below the selection, while
					// the EditText shows the selected value, so both get textColor.
					java.lang.reflect.Field selectorWheelPaintField = np
							.getClass().getDeclaredField("mSelectorWheelPaint");
					selectorWheelPaintField.setAccessible(true);
					((Paint) selectorWheelPaintField.get(np))
							.setColor(textColor);
					((EditText) child).setTextColor(textColor);
					np.invalidate();

					// Returns true after the first EditText child is recoloured. False means no
					// EditText was found or the paint field could not be set.
					return true;
				} catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
					Log.w("PICKER_TEXT_COLOR", "setNumberPickerTextColor", e);
				}
			}
		}
		
		return false;
	}
}
