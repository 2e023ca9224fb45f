/*
 * Drives MainActivity's prescription order flow under Robolectric with native graphics: the form,
 * a camera capture returned as an activity result, and submission to the order server. Setup
 * registers a media provider under the authority "media" and a camera activity that answers
 * ACTION_IMAGE_CAPTURE, so the camera button can resolve. takePhoto reads the output Uri the app
 * put on the capture intent, optionally writes a JPEG there and returns RESULT_OK. submit chains
 * fill, takePhoto and the submit tap, then polls for a toast, and the server tests read orders.txt
 * and the stored photo from the ORDERS_DIR folder.
 */
package in.ixsatro.retailpharmaindia_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Runs against the order server's stand-in that .ci/run starts, in the folder ORDERS_DIR names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrescriptionTest {

	/** The device's media provider, which the camera's start asks to scan its output file. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Answers every call, whatever the method, with a file Uri for the path passed as arg,
		 * under Intent.EXTRA_STREAM.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle result = new Bundle();
			result.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return result;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * The remaining operations do nothing: queries and types give null, deletes and updates
		 * report zero rows.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// Registered before the activity is built, so it is in place for the first camera start.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Implicit activity starts need CATEGORY_DEFAULT in the filter, so without it the capture
		// intent would not resolve to this component.
		ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
	}

	/** The camera's answer to the tap on the camera button: it writes a 400x300 JPEG, or nothing. */
	private File takePhoto(IntentForResult started, boolean cameraWritesPhoto) throws Exception {
		// The photo's path comes from the EXTRA_OUTPUT Uri that the app chose, not from the test.
		File photo = new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		if (cameraWritesPhoto) {
			// 400x300 gives a width for the later scale-down check; the fill colour is not
			// checked.
			Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0xFF2E7D32);
			try (FileOutputStream out = new FileOutputStream(photo)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		// RESULT_OK with no data is sent even when nothing was written; idling lets the result's
		// posted work run.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		return photo;
	}

	private IntentForResult startCamera() {
		activity.findViewById(R.id.clickImageButton).performClick();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void cameraWritesToAPicturesFileAndThePhotoShowsScaledDown() throws Exception {
		IntentForResult camera = startCamera();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The file must sit directly in the public Pictures folder.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile());
		// The pattern expects an 8-digit date and a 6-digit time, then the digits createTempFile
		// adds before ".jpg".
		assertTrue(photo.getName(), photo.getName().matches("JPEG_\\d{8}_\\d{6}_\\d*\\.jpg"));
		// Length 0 means the file holds nothing until the camera writes it.
		assertEquals(0, photo.length());

		takePhoto(camera, true);
		Bitmap shown = ((BitmapDrawable) ((ImageButton) activity.findViewById(R.id.clickImageButton))
				.getDrawable()).getBitmap();
		// A width under the 400 written shows the photo was scaled down for the button.
		assertTrue(shown.getWidth() > 0 && shown.getWidth() < 400);
	}

	@Test
	public void photoTakenWhileTheSystemRecreatedTheAppStillShows() throws Exception {
		IntentForResult camera = startCamera();
		Bundle state = new Bundle();
		// Saves state and destroys the activity while the camera is still out, as when the system
		// ends the app.
		controller.pause().stop().saveInstanceState(state).destroy();
		controller = Robolectric.buildActivity(MainActivity.class).create(state).start()
				.restoreInstanceState(state).postCreate(state);
		activity = controller.get();
		// The result carries no data, so the new activity can only find the photo through what it
		// saved in state.
		takePhoto(camera, true);
		// Resume follows the result, matching the order in which an activity returning from the
		// camera gets them.
		controller.resume().visible();
		ShadowLooper.idleMainLooper();
		assertNotNull(((BitmapDrawable) ((ImageButton) activity.findViewById(R.id.clickImageButton))
				.getDrawable()).getBitmap());
	}

	@Test
	public void cancelledCameraLeavesNoPhotoToSend() {
		fill("12 Main Road");
		// A cancelled capture must leave nothing to send even though the form is full.
		shadowOf(activity).receiveResult(startCamera().intent, Activity.RESULT_CANCELED, null);
		activity.findViewById(R.id.fillTextView).performClick();
		assertEquals("Please click photo of prescription.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingFirstNameToastsItsMessageAndSendsNothing() {
		activity.findViewById(R.id.fillTextView).performClick();
		assertEquals("Please enter first name.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.firstNameEditText).hasFocus());
		// No dialog of any kind may be shown when validation fails.
		assertNull(ShadowDialog.getLatestDialog());
	}

	private void fill(String address) {
		int[] ids = { R.id.firstNameEditText, R.id.lastNameEditText, R.id.phoneEditText,
				R.id.emailEditText, R.id.addressEditText, R.id.prescriptionPickupEditText };
		// Values line up with ids by index.
		String[] values = { "Asha", "Rao", "9876543210", "asha@example.in", address, "2027-03-05" };
		for (int i = 0; i < ids.length; i++) {
			((TextView) activity.findViewById(ids[i])).setText(values[i]);
		}
	}

	/** Fills the form, takes the photo, submits and waits for the toast; returns the photo. */
	private File submit(String address, boolean cameraWritesPhoto) throws Exception {
		fill(address);
		File photo = takePhoto(startCamera(), cameraWritesPhoto);
		activity.findViewById(R.id.fillTextView).performClick();
		// Polls for up to 200 x 50 ms, 10 seconds, idling the looper so the server reply's
		// main-thread work can run; it stops at the first toast.
		for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return photo;
	}

	private static File ordersDir() {
		// ORDERS_DIR must be set; if it is not, getenv gives null and the File constructor throws.
		return new File(System.getenv("ORDERS_DIR"));
	}

	private static String orders() throws Exception {
		File list = new File(ordersDir(), "orders.txt");
		// A missing list reads as empty, so the contains checks fail instead of throwing.
		return list.exists() ? new String(Files.readAllBytes(list.toPath()), "UTF-8") : "";
	}

	@Test
	public void fullFormIsStoredByTheOrderServerWithItsPhoto() throws Exception {
		// The random UUID makes the address unique, so the line matched comes from this run.
		String address = "12 Main Road " + UUID.randomUUID();
		File photo = submit(address, true);
		assertEquals("Prescription saved successfully.", ShadowToast.getTextOfLatestToast());

		// The upload's file name is the photo's name without the suffix that createTempFile adds.
		String fileName = photo.getName().substring(0, photo.getName().lastIndexOf('_') + 1) + ".jpg";
		// The stored line is tab-separated in form order, ends with the uploaded file name and a
		// newline.
		assertTrue(orders().contains("Asha\tRao\t9876543210\tasha@example.in\t" + address
				+ "\t2027-03-05\t" + fileName + "\n"));
		// The stored photo must be as long as the one written, byte count for byte count.
		assertEquals(photo.length(), new File(ordersDir(), fileName).length());
	}

	@Test
	public void emptyPhotoIsRefusedByTheOrderServer() throws Exception {
		String address = "12 Main Road " + UUID.randomUUID();
		// The camera writes nothing, so an empty file is sent.
		submit(address, false);
		assertEquals("Can not save prescription. Pleas try again.", ShadowToast.getTextOfLatestToast());
		// A refused order must not reach the order list.
		assertFalse(orders().contains(address));
	}
}
