/*
 * Drives QuoteDetail under Robolectric against a local HttpServer that serves a fixed clip. Tests
 * open the screen through an intent carrying url and title extras, and most of them idle the main
 * looper until the player runs. They then check views, files under external storage's blingtones
 * folder, content resolver statements, broadcasts, toasts and dialogs. The server counts its
 * requests and can be held back by a latch, to catch the screen before the download ends. The
 * ConnectivityManager shadow takes the network away to bring up the no-connection alert. save and
 * assertSavedAsDefault hold the checks shared by all the save actions.
 */
package com.quanorio.ringtonesultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The clip screen as the phone starts it, against a clip served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class QuoteDetailTest
{
	/**
	 * The body the server sends; tests compare the downloaded temp file with these bytes.
	 */
	static final byte[] CLIP = "ID3 a short clip".getBytes();
	// What the host's content resolver answers to the first insert
	private static final String INSERTED = "content://media/internal/audio/media/1";
	/**
	 * Counts every hit on /clip.mp3, including hits still waiting at the gate; the offline test
	 * needs it to stay at zero.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	// The server answers once this is open
	private volatile CountDownLatch gate = new CountDownLatch(0);
	private HttpServer server;
	private String url;
	private ActivityController<QuoteDetail> controller;
	private QuoteDetail activity;

	@Before
	public void serve() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back from getAddress to build
		// url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only paths under /clip.mp3 reach this handler; another path, such as missing.mp3, gets
		// the server's not-found answer.
		server.createContext("/clip.mp3", exchange -> {
			requests.incrementAndGet();
			try {
				// With the default latch of count zero this passes at once; a test that sets a
				// closed latch holds the response back.
				gate.await();
			} catch (InterruptedException e) {
				// The handler may throw only IOException, so the interrupt is wrapped in one.
				throw new java.io.IOException(e);
			}
			// The declared length equals CLIP's size, so the client reads exactly these bytes.
			exchange.sendResponseHeaders(200, CLIP.length);
			exchange.getResponseBody().write(CLIP);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp3";
		// Robolectric's MediaPlayer only prepares a source it knows; this registers url with a
		// 1000 ms length and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stopServer()
	{
		// Opening the gate first frees any handler thread still blocked on it.
		gate.countDown();
		server.stop(0);
	}

	private void open(String title)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuoteDetail.class).putExtra("url", url).putExtra("title", title);
		// setup() takes the activity through create, start and resume, so onCreate's work has
		// already been started.
		controller = Robolectric.buildActivity(QuoteDetail.class, intent).setup();
		activity = controller.get();
	}

	/**
	 * Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each round so
	 * callbacks posted by background work run. It fails if the condition is still false at the
	 * end. QuoteDetailStart uses it too, which is why it is static.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	private boolean playing()
	{
		// The player field is null while released, for example after pause or back.
		return activity.player != null && activity.player.isPlaying();
	}

	private void openAndPlay(String title) throws InterruptedException
	{
		open(title);
		await(this::playing);
	}

	private View view(int id)
	{
		return activity.findViewById(id);
	}

	private int art()
	{
		// Reads which drawable resource the play button's background was made from, so tests can
		// tell the play art from the stop art.
		return shadowOf(view(R.id.play_btn).getBackground()).getCreatedFromResId();
	}

	private static File storage(String path)
	{
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	private static ConnectivityManager connectivity()
	{
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	// Takes the network away and gives back the one there was
	private static NetworkInfo disconnect()
	{
		NetworkInfo network = connectivity().getActiveNetworkInfo();
		// A null active network makes ConnectionDetector report no connection.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		return network;
	}

	private static void assertNoConnectionAlert()
	{
		// Checks the title of the newest dialog, the alert the screen shows when offline.
		assertEquals("Can't Connect To Servers", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void opensDownloadsTheClipAndPlaysIt() throws Exception
	{
		openAndPlay("Hi/There");
		assertEquals("Hi/There", ((TextView) view(R.id.quote)).getText().toString());
		// The '/' of the title becomes '_' in the temp file's name
		assertEquals("ID3 a short clip", new String(Files.readAllBytes(storage("blingtones/temp/Hi_There.mp3").toPath())));
		assertTrue(view(R.id.play_btn).isClickable());
		// Once the download is done the spinner is gone and the button accepts taps.
		assertEquals(View.GONE, view(R.id.custom_progress).getVisibility());
		assertEquals(R.drawable.stop, art());
		// The title, not a null one, names the download
		assertFalse(storage("blingtones/temp/null.mp3").exists());
	}

	@Test
	public void playButtonStopsAndStartsAndTheEndShowsPlay() throws Exception
	{
		openAndPlay("Tune");
		// The first tap stops playback and rewinds the player to 0.
		view(R.id.play_btn).performClick();
		assertFalse(playing());
		assertEquals(0, activity.player.getCurrentPosition());
		assertEquals(R.drawable.play, art());
		view(R.id.play_btn).performClick();
		assertTrue(playing());
		assertEquals(R.drawable.stop, art());
		// Idling past the clip's 1000 ms length lets the shadow player finish, and finishing puts
		// the play art back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(playing());
		assertEquals(R.drawable.play, art());
	}

	@Test
	public void withoutConnectionTheAlertShowsAndNothingIsSetUp()
	{
		// The network is taken away before opening, so the screen sees no connection from the
		// start.
		disconnect();
		open("Tune");
		assertNoConnectionAlert();
		assertFalse(view(R.id.play_btn).hasOnClickListeners());
		// Pausing and resuming must still not start a download or create the temp folder.
		controller.pause().resume();
		assertEquals(0, requests.get());
		assertFalse(storage("blingtones/temp").exists());
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// Offline, the Set as button still opens the popup; tapping an action must show a second,
		// new alert.
		popup().getChildAt(0).performClick();
		assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
		assertNoConnectionAlert();
	}

	@Test
	public void aTapOnPlayWithoutConnectionShowsTheAlert() throws Exception
	{
		openAndPlay("Tune");
		// The player is stopped first, so the tap after the disconnect is a request to start
		// again.
		view(R.id.play_btn).performClick();
		disconnect();
		view(R.id.play_btn).performClick();
		assertNoConnectionAlert();
		assertFalse(playing());
	}

	@Test
	public void aFailedDownloadLeavesTheSpinner() throws Exception
	{
		// A path outside the served context, so the download fails.
		url = url.replace("clip.mp3", "missing.mp3");
		open("Tune");
		// There is no state to wait for, so this idles for about a second (50 rounds of 20 ms) and
		// then checks the screen is still waiting.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(View.VISIBLE, view(R.id.custom_progress).getVisibility());
		assertFalse(view(R.id.play_btn).isClickable());
		assertFalse(playing());
	}

	@Test
	public void backStopsThePlayerAndCloses() throws Exception
	{
		openAndPlay("Tune");
		view(R.id.goback).performClick();
		// Back releases the player and clears the field before finishing.
		assertNull(activity.player);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseReleasesThePlayerAndResumePlaysAgain() throws Exception
	{
		openAndPlay("Tune");
		controller.pause();
		assertNull(activity.player);
		controller.resume();
		// Resume builds a new player and plays the clip again.
		await(this::playing);
	}

	@Test
	public void closingDeletesTheTempFile() throws Exception
	{
		openAndPlay("Tune");
		assertTrue(storage("blingtones/temp/Tune.mp3").exists());
		// Taking the activity through destroy must remove the downloaded temp file.
		controller.pause().stop().destroy();
		assertFalse(storage("blingtones/temp/Tune.mp3").exists());
	}

	private LinearLayout openPopup() throws InterruptedException
	{
		openAndPlay("Tune");
		return popup();
	}

	private LinearLayout popup()
	{
		// The accept button opens the action popup.
		view(R.id.accept).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The content view is QuickAction's vertical track, which holds one row per added action.
		return (LinearLayout) popup.getContentView();
	}

	@Test
	public void setAsListsTheFourActions() throws Exception
	{
		LinearLayout items = openPopup();
		// This order fixes the positions the save tests tap: 0 ringtone, 1 contact ringtone, 2
		// notification, 3 alarm.
		String[] titles = { "Ringtone", "Contact ringtone", "Notification", "Alarm" };
		assertEquals(titles.length, items.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			TextView item = (TextView) items.getChildAt(i);
			assertEquals(titles[i], item.getText().toString());
			// Index 0 is the left drawable, where each row's icon sits.
			assertTrue(item.getCompoundDrawables()[0] != null);
		}
	}

	// Taps action pos and checks what every save does
	private void save(int pos, String folder, String flag) throws InterruptedException
	{
		LinearLayout items = openPopup();
		items.getChildAt(pos).performClick();
		// A tap on an item dismisses the popup.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		File saved = storage("blingtones/" + folder + "/Tune.mp3");
		assertTrue(saved.exists());
		// The clip moves from temp to its folder rather than being copied.
		assertFalse(storage("blingtones/temp/Tune.mp3").exists());
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(saved.getPath(), scan.getData().getPath());
		ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
		// Any earlier media row for the saved path is deleted, selected by that path, before the
		// new row is inserted.
		assertEquals(saved.getPath(), resolver.getDeleteStatements().get(0).getSelectionArgs()[0]);
		ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
		assertEquals(saved.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
		for (String each : new String[] { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM }) {
			// Only the given flag is true; for example, saving as an alarm leaves IS_RINGTONE and
			// IS_NOTIFICATION false.
			assertEquals(each.equals(flag), row.getAsBoolean(each));
		}
		assertTrue(activity.isFinishing());
	}

	private void assertSavedAsDefault(int pos, String folder, String flag, int type, String toast) throws InterruptedException
	{
		save(pos, folder, flag);
		// The default for the type must point at the row the insert created.
		Uri inserted = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
		assertEquals(INSERTED, String.valueOf(inserted));
		assertEquals("Tune " + toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savesAsRingtone() throws Exception
	{
		assertSavedAsDefault(0, "ringtones", MediaStore.Audio.Media.IS_RINGTONE, RingtoneManager.TYPE_RINGTONE, "set as ringtone");
	}

	@Test
	public void savesAsNotification() throws Exception
	{
		assertSavedAsDefault(2, "notifications", MediaStore.Audio.Media.IS_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION, "set as notification");
	}

	@Test
	public void savesAsAlarm() throws Exception
	{
		assertSavedAsDefault(3, "alarms", MediaStore.Audio.Media.IS_ALARM, RingtoneManager.TYPE_ALARM, "set as alarm");
	}

	@Test
	public void savesAsContactRingtoneAndOpensTheContactList() throws Exception
	{
		// With activity checks on, starting an activity that is not declared fails, so this also
		// proves ChooseContactActivity is declared.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// A contact ringtone goes to the contacts folder but is flagged as a ringtone.
		save(1, "contacts", MediaStore.Audio.Media.IS_RINGTONE);
		Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ChooseContactActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.ACTION_EDIT, next.getAction());
		// The contact list receives the inserted media URI as the value it writes into the chosen
		// contact.
		assertEquals(INSERTED, next.getDataString());
	}

	@Test
	public void anActionWithoutConnectionShowsTheAlertAndSavesNothing() throws Exception
	{
		LinearLayout items = openPopup();
		NetworkInfo network = disconnect();
		// Tapping an action while offline shows the alert instead of saving.
		items.getChildAt(0).performClick();
		assertNoConnectionAlert();
		// The temp file stays, nothing is moved or inserted, and the screen stays open.
		assertTrue(storage("blingtones/temp/Tune.mp3").exists());
		assertFalse(storage("blingtones/ringtones").exists());
		assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
		assertFalse(activity.isFinishing());
		// With the connection back, play builds a new player
		shadowOf(connectivity()).setActiveNetworkInfo(network);
		view(R.id.play_btn).performClick();
		await(this::playing);
	}

	@Test
	public void aSaveBeforeTheDownloadEndsSavesNothing() throws Exception
	{
		// A closed gate holds the server's answer, so the download cannot finish during this test.
		gate = new CountDownLatch(1);
		open("Tune");
		// The action is tapped while the download is still waiting at the gate.
		popup().getChildAt(0).performClick();
		assertFalse(storage("blingtones/ringtones/Tune.mp3").exists());
		assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
		// The screen reports the failed save by the clip's title.
		assertEquals("Tune could not be saved", ShadowToast.getTextOfLatestToast());
	}
}
