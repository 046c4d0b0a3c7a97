/*
 * Starts ChooseContactActivity under Robolectric with two fake contacts and an edit intent holding
 * a media URI. It taps the second row, then checks the contact update, the toast, the result code
 * and that the screen is finishing.
 */
package com.quanorio.ringtonesultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChooseContactActivityTest
{
	@Test
	public void thePickedContactGetsTheRingtone()
	{
		RoboCursor contacts = new RoboCursor();
		contacts.setColumnNames(Arrays.asList(Contacts._ID, Contacts.DISPLAY_NAME));
		// Rows hold _ID then DISPLAY_NAME, so Bob at position 1 has id 9 and his update URI must
		// end in 9.
		contacts.setResults(new Object[][] { { 7L, "Ann" }, { 9L, "Bob" } });
		ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
		// Registering the cursor on the shadow resolver makes the activity's Contacts.CONTENT_URI
		// query return these two rows.
		resolver.setCursor(Contacts.CONTENT_URI, contacts);
		Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("content://media/internal/audio/media/1"));
		// setup() runs the lifecycle through resume, so onCreate has already built the list.
		ChooseContactActivity activity = Robolectric.buildActivity(ChooseContactActivity.class, intent).setup().get();

		ListView list = activity.getListView();
		assertEquals(2, list.getCount());
		// getItemIdAtPosition(1) reads 9 from the cursor's _id column; the activity appends that
		// id to the update URI.
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));

		// The tap makes the only update, so it is the first recorded statement.
		ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
		assertEquals(Uri.withAppendedPath(Contacts.CONTENT_URI, "9"), update.getUri());
		ContentValues values = update.getContentValues();
		assertEquals("content://media/internal/audio/media/1", values.getAsString(Contacts.CUSTOM_RINGTONE));
		assertEquals("Ringtone set for Bob", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
