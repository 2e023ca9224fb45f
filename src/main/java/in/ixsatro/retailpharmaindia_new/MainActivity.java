/*
 * Collects a customer's name, phone, email, address, pickup date and a camera photo of a
 * prescription, then uploads them in one multipart POST and reports the outcome in a toast. Clicks
 * route through onClick: the camera button starts the camera with a file made by createImageFile,
 * the pickup field and reminder button open DateTimePickerDialogFragment, and the fill button
 * validates the form before starting SavePrescriptionTask. The dialog's onDateTimeSet callback
 * either fills the pickup date or schedules a reminder alarm. mCurrentPhotoPath and
 * mCurrentPhotoFileName are shared state: they are set before the camera starts, saved across
 * re-creation, cleared on a cancelled capture, and read by setPic and the upload task.
 */
package in.ixsatro.retailpharmaindia_new;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import in.ixsatro.retailpharmaindia_new.widget.DateTimePickerDialogFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The activity is its own click, focus and date-time listener, so each handler below branches on
 * the view id or the dialog id.
 */
public class MainActivity extends AppCompatActivity implements
		View.OnClickListener,
		DateTimePickerDialogFragment.OnDateTimeSetListener,
		View.OnFocusChangeListener {

    /**
     * Endpoint that SavePrescriptionTask posts the multipart form to. The JVM system property
     * order.server, when given, replaces it.
     */
    public static final String SERVER = System.getProperty("order.server",
            "https://orders.example/mobile_app/php/user.php");
	private EditText firstNameEditText;
	private EditText lastNameEditText;
	private EditText phoneEditText;
	private EditText emailEditText;
	private EditText addressEditText;
	private EditText prescriptionPickupEditText;
	private ImageButton clickImageButton;
	/**
	 * Absolute path of the file the camera writes to. It is null until createImageFile runs and
	 * again after a cancelled capture, and submit is refused while it has no value.
	 */
	private String mCurrentPhotoPath;
	/**
	 * Holds the prefix passed to createTempFile, without the random digits and the .jpg suffix
	 * that createTempFile adds. The upload sends this prefix plus .jpg as file_name.
	 */
	private String mCurrentPhotoFileName;
	/**
	 * REQUEST_IMAGE_CAPTURE and DATE_DIALOG share the value 1 without clashing: one is a request
	 * code checked in onActivityResult, the other a dialog id checked in onDateTimeSet.
	 */
	private final int REQUEST_IMAGE_CAPTURE = 1;
	private final int DATE_DIALOG = 1;
	private final int DATE_TIME_DIALOG = 2;
	private ImageButton reminderImageButton;
	private TextView reminderTextView;
	private TextView fillTextView;
	private TextView aboutUsTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The custom action bar background is optional; if the drawable is missing, the error is
		// only printed and the default bar stays.
		try {
			getSupportActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.action_bar_background));
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
		lastNameEditText = (EditText) findViewById(R.id.lastNameEditText);
		phoneEditText = (EditText) findViewById(R.id.phoneEditText);
		emailEditText = (EditText) findViewById(R.id.emailEditText);
		addressEditText = (EditText) findViewById(R.id.addressEditText);

		prescriptionPickupEditText = (EditText) findViewById(R.id.prescriptionPickupEditText);
		// A click and a gain of focus both open the date dialog, so the field is filled from the
		// picker. onClick forwards to onFocusChange to share that code.
		prescriptionPickupEditText.setOnClickListener(this);
		prescriptionPickupEditText.setOnFocusChangeListener(this);

		fillTextView = (TextView) findViewById(R.id.fillTextView);
		fillTextView.setOnClickListener(this);

		reminderImageButton = (ImageButton) findViewById(R.id.reminderImageButton);
		reminderImageButton.setOnClickListener(this);

		clickImageButton = (ImageButton) findViewById(R.id.clickImageButton);
		clickImageButton.setOnClickListener(this);

		reminderTextView = (TextView) findViewById(R.id.reminderTextView);
		// Stays hidden until onDateTimeSet schedules a reminder.
		reminderTextView.setVisibility(View.GONE);

		reminderTextView.setOnClickListener(this);

		aboutUsTextView = (TextView) findViewById(R.id.aboutUsTextView);
		aboutUsTextView.setOnClickListener(this);

		// Restores the photo fields written by onSaveInstanceState, so a capture that finishes
		// after re-creation still finds its file.
		if (savedInstanceState != null) {
			mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
			mCurrentPhotoFileName = savedInstanceState.getString("mCurrentPhotoFileName");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera may outlast this activity; its photo is read back from this path.
		outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
		outState.putString("mCurrentPhotoFileName", mCurrentPhotoFileName);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
			// A re-created activity gets the result before its first layout, when the button's
			// size is still 0: setPic runs once the button is laid out.
			clickImageButton.post(new Runnable() {
				@Override
				public void run() {
					setPic();
				}
			});
		} else if (requestCode == REQUEST_IMAGE_CAPTURE) {
			// Cancelled: the file made for the photo stays empty, so there is no photo to send.
			mCurrentPhotoPath = null;
			clickImageButton.setImageResource(R.drawable.camera_placeholder);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.clickImageButton) {
			// Now taking photo
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// resolveActivity returns null when no installed app can take the picture; the click
			// then does nothing.
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				// If createImageFile fails, a toast says so and the camera is not started.
				File photoFile = null;
				try {
					photoFile = createImageFile();
				} catch (IOException ex) {
					Toast.makeText(this, "Can not create photo file.",
							Toast.LENGTH_LONG).show();
				}

				if (photoFile != null) {
					// EXTRA_OUTPUT makes the camera write the full image into photoFile instead of
					// returning a thumbnail, which is why onActivityResult never reads data.
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(photoFile));

					startActivityForResult(takePictureIntent,
							REQUEST_IMAGE_CAPTURE);
				}
			}
		} else if (view.getId() == R.id.prescriptionPickupEditText) {
			// Open date dialog
			onFocusChange(view, true);
		} else if (view.getId() == R.id.reminderImageButton) {
			// Open date time dialog
			DateTimePickerDialogFragment dateTimePickerDialogFragment = DateTimePickerDialogFragment
					.getInstance(DATE_TIME_DIALOG,
							DateTimePickerDialogFragment.TYPE_DATE_TIME, this,
							this);

			dateTimePickerDialogFragment.show(getFragmentManager(),
					"dateTimePicker");

		} else if (view.getId() == R.id.fillTextView) {
			// Validate form and submit
			if (!hasValue(firstNameEditText.getText().toString())) {
				Toast.makeText(this, "Please enter first name.",
						Toast.LENGTH_LONG).show();

				firstNameEditText.requestFocus();
			} else if (!hasValue(lastNameEditText.getText().toString())) {
				Toast.makeText(this, "Please enter last name.",
						Toast.LENGTH_LONG).show();

				lastNameEditText.requestFocus();
			} else if (!hasValue(phoneEditText.getText().toString())) {
				Toast.makeText(this, "Please enter phone number.",
						Toast.LENGTH_LONG).show();

				phoneEditText.requestFocus();
			} else if (!hasValue(emailEditText.getText().toString())) {
				Toast.makeText(this, "Please enter email address.",
						Toast.LENGTH_LONG).show();

				emailEditText.requestFocus();
			} else if (!hasValue(addressEditText.getText().toString())) {
				Toast.makeText(this, "Please enter address.",
						Toast.LENGTH_LONG).show();

				addressEditText.requestFocus();
			} else if (!hasValue(prescriptionPickupEditText.getText()
					.toString())) {
				Toast.makeText(this, "Please enter pickup date.",
						Toast.LENGTH_LONG).show();

				prescriptionPickupEditText.requestFocus();
			} else if (!hasValue(mCurrentPhotoPath)) {
				Toast.makeText(this, "Please click photo of prescription.",
						Toast.LENGTH_LONG).show();
			} else {
				// Save prescription
				new SavePrescriptionTask().execute();
			}
		} else if (view.getId() == R.id.aboutUsTextView) {
			startActivity(new Intent(this, AboutUsActivity.class));
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus && view.getId() == R.id.prescriptionPickupEditText) {
			DateTimePickerDialogFragment dateTimePickerDialogFragment = DateTimePickerDialogFragment
					.getInstance(DATE_DIALOG,
							DateTimePickerDialogFragment.TYPE_DATE_ONLY, this,
							this);

			dateTimePickerDialogFragment.show(getFragmentManager(),
					"dateTimePicker");
		}
	}

	@Override
	public void onDateTimeSet(int id, byte type, Calendar calendar) {
		// The id tells which dialog answered: DATE_TIME_DIALOG schedules a reminder, and
		// DATE_DIALOG fills the pickup field.
		if (id == DATE_TIME_DIALOG) {
			// Schedule reminder and update reminder text view
			Intent myIntent = new Intent(this,
					ReminderBroadcastReceiver.class);
			myIntent.putExtra("REMINDER_TEXT", "Submit your prescription");

			// A fixed request code of 0 with FLAG_CANCEL_CURRENT cancels the previous reminder's
			// pending intent whenever a new one is made, so only the latest reminder's broadcast
			// is delivered.
			PendingIntent pendingIntent = PendingIntent
					.getBroadcast(this, 0, myIntent,
							PendingIntent.FLAG_CANCEL_CURRENT);

			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			// RTC uses wall-clock time and does not wake the device, so the broadcast arrives when
			// the device is next awake at or after the chosen time.
			alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(),
					pendingIntent);

			reminderTextView.setText("REMINDER SET FOR: "
					+ new SimpleDateFormat("MMMM dd, yyyy @ hh:mm a...")
							.format(calendar.getTime()));
			reminderTextView.setVisibility(View.VISIBLE);
		} else if (id == DATE_DIALOG) {

			// The yyyy-MM-dd text is sent later as the pickup part; the calendar's time fields are
			// dropped here.
			prescriptionPickupEditText.setText(new SimpleDateFormat(
					"yyyy-MM-dd").format(calendar.getTime()));
		}
	}

	/**
	 * Cancelling either dialog leaves the form and any reminder unchanged.
	 */
	@Override
	public void onCancel(int id, byte type) {

	}

	/**
	 * Text made only of whitespace counts as empty, so a field of spaces fails validation.
	 */
	private boolean hasValue(String string) {
		if (string == null || string.trim().isEmpty()) {
			return false;
		}

		return true;
	}

	/**
	 * Besides returning the new file, it stores the prefix and absolute path that the submit
	 * check, setPic and the upload read.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());

		// A photo taken at 14:05:09 gets the prefix JPEG_, then the eight day digits, then
		// _140509_.
		String imageFileName = "JPEG_" + timeStamp + "_";

		mCurrentPhotoFileName = imageFileName;

		File storageDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		// createTempFile inserts random digits between the prefix and .jpg, so two photos taken in
		// the same second still get separate files. It throws IOException when the directory
		// cannot be written.
		File image = File.createTempFile(imageFileName,
				".jpg",
				storageDir);

		mCurrentPhotoPath = image.getAbsolutePath();

		return image;
	}

	/**
	 * Decodes the file twice: first only its bounds, to learn the photo size, then its pixels
	 * subsampled to about the button size, so the full camera image is never loaded into memory.
	 */
	private void setPic() {
		// Get the dimensions of the View
		int targetW = clickImageButton.getWidth();
		int targetH = clickImageButton.getHeight();

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		// Determine how much to scale down the image
		int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

		// Decode the image file into a Bitmap sized to fill the View
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

		clickImageButton.setImageBitmap(bitmap);
	}

	/**
	 * Shows a progress dialog on the UI thread, uploads the form on a background thread, and turns
	 * the reply into a toast on the UI thread.
	 */
	private class SavePrescriptionTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(MainActivity.this);
			// The back key cannot dismiss this dialog; it stays up until onPostExecute.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Saving prescription.");
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpContext localContext = new BasicHttpContext();
				HttpPost httpPost = new HttpPost(SERVER);

				MultipartEntityBuilder entity = MultipartEntityBuilder.create();
				// BROWSER_COMPATIBLE mode writes only a Content-Disposition header for each part,
				// as an HTML form post does.
				entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

				entity.addPart("first_name", new StringBody(
						firstNameEditText.getText().toString(),
						ContentType.TEXT_PLAIN));

				entity.addPart("last_name", new StringBody(
						lastNameEditText.getText().toString(),
						ContentType.TEXT_PLAIN));

				entity.addPart("phone", new StringBody(
						phoneEditText.getText().toString(),
						ContentType.TEXT_PLAIN));

				entity.addPart("email", new StringBody(
						emailEditText.getText().toString(),
						ContentType.TEXT_PLAIN));

				entity.addPart("address", new StringBody(
						addressEditText.getText().toString(),
						ContentType.TEXT_PLAIN));

				entity.addPart("pickup", new StringBody(
						prescriptionPickupEditText.getText().toString(),
						ContentType.TEXT_PLAIN));

				entity.addPart("file_name", new StringBody(
						mCurrentPhotoFileName + ".jpg",
						ContentType.TEXT_PLAIN));

				// This part streams the photo from disk under the prefix name. The file_name part
				// above carries the same prefix with .jpg added.
				entity.addPart("file", new FileBody(new File(
						mCurrentPhotoPath), ContentType.create("image/jpeg"),
						mCurrentPhotoFileName));

				httpPost.setEntity(entity.build());

				HttpResponse httpResponse = httpClient.execute(httpPost,
						localContext);

				// The status code is only logged; success depends on the body alone.
				Log.e("SavePrescriptionTask", "httpResponse Code:"
						+ httpResponse.getStatusLine().getStatusCode());

				InputStream inputStream = httpResponse.getEntity()
						.getContent();
				BufferedReader r = new BufferedReader(new InputStreamReader(
						inputStream));
				StringBuilder total = new StringBuilder();
				String line;

				// The lines are joined without their line breaks, so a reply of 1 followed by a
				// newline still compares equal to "1".
				while ((line = r.readLine()) != null) {
					total.append(line);
				}

				String responseString = total.toString();
				Log.e("SavePrescriptionTask", "responseString:" + responseString);

				// Success requires the body to be exactly 1. Any other body, or any exception on
				// the way, gives false.
				if (responseString.equals("1")) {
					return true;
				}

				return false;
			} catch (Exception ex) {
				Log.e("SavePrescriptionTask", "doInBackground:", ex);

				return false;
			} finally {
				// Closes the response stream and the connection with the client.
				httpClient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(Boolean response) {
			Log.e("SavePrescriptionTask", "Response: " + response);
			// response is never null, because doInBackground returns true or false on every path.
			if (!response) {
				progressDialog.dismiss();
				Toast.makeText(MainActivity.this,
						"Can not save prescription. Pleas try again.",
						Toast.LENGTH_LONG).show();

			} else {
				progressDialog.dismiss();
				Toast.makeText(MainActivity.this,
						"Prescription saved successfully.", Toast.LENGTH_LONG)
						.show();
			}
		}
	}
}
