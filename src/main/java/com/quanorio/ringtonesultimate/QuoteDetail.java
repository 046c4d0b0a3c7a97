/*
 * Shows one sound with its title, downloads it to a temp file on external storage with AQuery, and
 * plays it through a MediaPlayer that starts by itself once prepared. The Set As button opens a
 * QuickAction popup whose four items move the temp file into a folder under blingtones, register
 * it with MediaStore and then either set the system default ringtone, notification or alarm, or
 * open a contact chooser. The player is released on pause, on back and before any action, and is
 * rebuilt in onResume or when play is tapped. When there is no connection at start, initScreen
 * never runs and mPlayButton stays null, so later paths check for that first.
 */
package com.quanorio.ringtonesultimate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.io.IOException;

public class QuoteDetail extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener 
{
	/**
	 * Built with the activity and given its listeners in initScreen; resetPlayer sets it to null,
	 * and preparePlayer or onResume replace it with a fresh instance.
	 */
	MediaPlayer player = new MediaPlayer();
	private DataSource mDataSource;
	private MoPubView mAdView;
	private Button mPlayButton;
	private ProgressBar mProgressBar;
	private TextView mQuote;
	ViewFlipper VF;

	/**
	 * mPosition and mSound are read from the intent in initScreen; menuchoice holds the action id
	 * that DownloadFilesTask repeats.
	 */
	private int mPosition, mSound, menuchoice;
	private String mTitle;
	private String mURL;
	/**
	 * target is the temp download path set in preparePlayer. The save methods rename it into its
	 * final folder, and onDestroy deletes whatever is left at that path.
	 */
	private File target, ext;
	private AQuery aq;
	/**
	 * The title as shown in the TextView. It names the file through fileNameOf and fills the
	 * MediaStore TITLE and the toasts.
	 */
	private String quoteText;

	 /**
	  * onCreateDialog uses this id to build the icon context menu dialog.
	  */
	 final private int CONTEXT_MENU_ID = 1;
private static final int REQUEST_CODE_CHOOSE_CONTACT = 2;
    private IconContextMenu iconContextMenu = null;

	/**
	 * Refreshed from ConnectionDetector before each networked action instead of trusting the value
	 * from onCreate.
	 */
	Boolean isInternetPresent = false;

	public static final String MOPUB3 = "YOUR_MOPUB_AD_UNIT_ID";
	public static final String LEADBOLT = "YOUR_LEADBOLT_ID";
	private static final String TAG = "Blingtones";
	int resourceId = 0;
	String ringtonePath = "";
	public static final String PACKAGE_ID = "com.quanorio.ringtonesultimate";
	/**
	 * Action ids of the four QuickAction items. They double as menuchoice values, but only 1, 3
	 * and 4 appear in DownloadFilesTask.
	 */
	private static final int ID_1 = 1;
	private static final int ID_2 = 2;
	private static final int ID_3 = 3;
	private static final int ID_4 = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quote_detail);
	  	  // Volume keys then adjust the music stream, the same stream preparePlayer gives the
	  	  // player.
	  	  setVolumeControlStream(AudioManager.STREAM_MUSIC);

		aq = new AQuery(this);
		VF = (ViewFlipper)findViewById(R.id.ViewFlipper01);
		// Starts the flipper on its first child.
		VF.setDisplayedChild(0);

		mProgressBar = (ProgressBar) findViewById(R.id.custom_progress);
		ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
		isInternetPresent = cd.isConnectingToInternet();

		// Without a connection initScreen is skipped, so mPlayButton stays null. onResume and the
		// actions check for that.
		if (isInternetPresent)
		{
			initScreen();
		} else {
			showAlertDialog(QuoteDetail.this, "Can't Connect To Servers", "Please Try Again.", false);
		}

		 // Create QuickAction
		//ActionItem [int mActionId, String mTitle, Drawable mIcon]
		ActionItem sringtone = new ActionItem(ID_1, getString(R.string.setringtone), getResources().getDrawable(R.drawable.speaker));
		ActionItem scontact = new ActionItem(ID_2, getString(R.string.setcontact), getResources().getDrawable(R.drawable.contact));
		ActionItem snotification = new ActionItem(ID_3, getString(R.string.setnotification), getResources().getDrawable(R.drawable.notification));
		ActionItem salarm = new ActionItem(ID_4, getString(R.string.setalarm), getResources().getDrawable(R.drawable.alarm));

		// Final so the Set As button listener below can show it.
		final QuickAction mQuickAction 	= new QuickAction(this);

		//add action items into QuickAction
		mQuickAction.addActionItem(sringtone);
		mQuickAction.addActionItem(scontact);
		mQuickAction.addActionItem(snotification);
		mQuickAction.addActionItem(salarm);

		//Set listener for action item clicked
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {				
			    // The returned item is not used; the switch below chooses by actionId.
			    source.getActionItem(pos);
				//here we can filter which action item was clicked with pos or actionId parameter
				resetPlayer();
				// Without a connection at start the screen was never set up and nothing was downloaded.
				if (mPlayButton == null) {
					showAlertDialog(QuoteDetail.this, "Can't Connect To Servers", "Please Try Again.", false);
					return;
				}
				// The player was just released, so the icon goes back to play to match.
				mPlayButton.setBackgroundResource(R.drawable.play);

				// One detector serves every case; each case asks it again so the answer is current
				// at tap time.
				ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
				switch(actionId)
				{
				case ID_1:
					isInternetPresent = cd.isConnectingToInternet();
					if (isInternetPresent)
					{
						// menuchoice tells DownloadFilesTask which save to repeat: the action id of
						// ringtone, notification or alarm. The contact path never sets it.
						menuchoice = ID_1;
						// saveasring moves the temp file and sets the default. finish() runs
						// whatever it returns, and onDestroy then finds nothing left at target if
						// the rename worked.
						saveasring(mURL);
					    finish();
					} else {
						showAlertDialog(QuoteDetail.this, "Can't Connect To Servers", "Please Try Again.", false);
					}
					break;
				case ID_2:
					isInternetPresent = cd.isConnectingToInternet();
					if (isInternetPresent)
					{
						// Unlike the other three cases, menuchoice is left unchanged here.
						saveascontact(mURL);
						finish();
					} else {
						showAlertDialog(QuoteDetail.this, "Can't Connect To Servers", "Please Try Again.", false);
					}
					break;
				case ID_3:
					isInternetPresent = cd.isConnectingToInternet();
					if (isInternetPresent)
					{
						menuchoice = ID_3;
						saveasnot(mURL);
					    finish();
					} else {
						showAlertDialog(QuoteDetail.this, "Can't Connect To Servers", "Please Try Again.", false);
					}
					break;
				case ID_4:
					isInternetPresent = cd.isConnectingToInternet();
					if (isInternetPresent)
					{
						menuchoice = ID_4;
						saveasalarm(mURL);
					    finish();
					} else {
						showAlertDialog(QuoteDetail.this, "Can't Connect To Servers", "Please Try Again.", false);
					}
					break;
				}
			}

	    	// Saves into the contacts folder with IS_RINGTONE set. Instead of setting a default,
	    	// it opens ChooseContactActivity with ACTION_EDIT on the new MediaStore uri and asks
	    	// for a result under REQUEST_CODE_CHOOSE_CONTACT.
	    	public void  saveascontact(String mUR)
	    	{
				String fileDirectoryPath = Environment.getExternalStorageDirectory() + "/blingtones/contacts/" ;
				String targetFileName = fileNameOf(quoteText) + ".mp3";
				boolean exists = (new File(fileDirectoryPath)).exists();
				if (!exists){new File(fileDirectoryPath).mkdirs();} 
		        File file2 = new File(fileDirectoryPath, targetFileName);
		        // renameTo returns false when the temp file is not there, for example while the
		        // download is still running, so the user gets the not-saved toast and nothing is
		        // registered.
		        if (!target.renameTo(file2)) {
		        	Toast.makeText(getApplicationContext(), quoteText + " " + getString(R.string.notsaved), Toast.LENGTH_SHORT).show();
		        	return;
		        }
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fileDirectoryPath + targetFileName)));	
			    final ContentValues values = new ContentValues();
		        values.put(MediaStore.MediaColumns.DATA, file2.getAbsolutePath());
		        values.put(MediaStore.MediaColumns.TITLE, quoteText);
		        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		        values.put(MediaStore.Audio.Media.ARTIST, "ringtones");
		        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		        values.put(MediaStore.Audio.Media.IS_ALARM, false);
		        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file2.getAbsolutePath());
		        // Removing any row with the same DATA path first means saving the same title twice
		        // leaves one MediaStore entry, not two.
		        getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { file2.getAbsolutePath() });
		        Uri newUri = getContentResolver().insert(uri, values);

				try {
					Intent intent = new Intent(Intent.ACTION_EDIT, newUri);
					intent.setClassName("com.quanorio.ringtonesultimate", "com.quanorio.ringtonesultimate.ChooseContactActivity");
					startActivityForResult(intent, REQUEST_CODE_CHOOSE_CONTACT);
				} catch (Exception e) {
					// A missing or failing chooser is only logged; the user sees no message.
					Log.e("Ringdroid", "Couldn't open Choose Contact window");
				}
	    	}
			
		});
		mQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {			
			@Override
			public void onDismiss() {
			}
		});

		//Button listener
		Button backButton = (Button) findViewById(R.id.goback);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				resetPlayer();
			    finish();
				
			}
		});

		//Button listener
		Button setAsButton = (Button) findViewById(R.id.accept);
		setAsButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mQuickAction.show(v);
				mQuickAction.setAnimStyle(3);
			}
		});

	}

	/**
	 * Same steps as the ringtone save, into blingtones/alarms with only IS_ALARM true, then made
	 * the default alarm. Returns false only when the rename fails.
	 */
	private boolean saveasalarm(String murl) {
        	String fileDirectoryPath = Environment.getExternalStorageDirectory() + "/blingtones/alarms/" ;
		String targetFileName = fileNameOf(quoteText) + ".mp3";
	        boolean exists = (new File(fileDirectoryPath)).exists();
	        if (!exists){new File(fileDirectoryPath).mkdirs();} 
	        File file2 = new File(fileDirectoryPath, targetFileName);
	        if (!target.renameTo(file2)) {
	        	Toast.makeText(getApplicationContext(), quoteText + " " + getString(R.string.notsaved), Toast.LENGTH_SHORT).show();
	        	return false;
	        }
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fileDirectoryPath + targetFileName)));	
	    final ContentValues values = new ContentValues();
	        values.put(MediaStore.MediaColumns.DATA, file2.getAbsolutePath());
	        values.put(MediaStore.MediaColumns.TITLE, quoteText);
	        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
	        values.put(MediaStore.Audio.Media.ARTIST, "ringtones");
	        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
	        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
	        values.put(MediaStore.Audio.Media.IS_ALARM, true);
	        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
	        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file2.getAbsolutePath());
	        getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { file2.getAbsolutePath() });
	        Uri newUri = getContentResolver().insert(uri, values);
		// The MediaStore uri just inserted becomes the system alarm sound.
		RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, newUri);
		Toast.makeText(getApplicationContext(), quoteText + " " + getString(R.string.setasalarm), Toast.LENGTH_SHORT).show();

		return true;
	}
	
	/**
	 * Notification variant: blingtones/notifications, only IS_NOTIFICATION true, and set as the
	 * default notification sound.
	 */
	private boolean saveasnot(String murl) {
        	String fileDirectoryPath = Environment.getExternalStorageDirectory() + "/blingtones/notifications/" ;
		String targetFileName = fileNameOf(quoteText) + ".mp3";
	        boolean exists = (new File(fileDirectoryPath)).exists();
	        if (!exists){new File(fileDirectoryPath).mkdirs();} 
	        File file2 = new File(fileDirectoryPath, targetFileName);
	        if (!target.renameTo(file2)) {
	        	Toast.makeText(getApplicationContext(), quoteText + " " + getString(R.string.notsaved), Toast.LENGTH_SHORT).show();
	        	return false;
	        }
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fileDirectoryPath + targetFileName)));	
	    final ContentValues values = new ContentValues();
	        values.put(MediaStore.MediaColumns.DATA, file2.getAbsolutePath());
	        values.put(MediaStore.MediaColumns.TITLE, quoteText);
	        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
	        values.put(MediaStore.Audio.Media.ARTIST, "ringtones");
	        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
	        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
	        values.put(MediaStore.Audio.Media.IS_ALARM, false);
	        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
	        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file2.getAbsolutePath());
	        getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { file2.getAbsolutePath() });
	        Uri newUri = getContentResolver().insert(uri, values);
		RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, newUri);
		Toast.makeText(getApplicationContext(), quoteText + " " + getString(R.string.setasnotification), Toast.LENGTH_SHORT).show();

		return true;
	}
	/**
	 * Ringtone variant: blingtones/ringtones, only IS_RINGTONE true, and set as the default
	 * ringtone.
	 */
	private boolean saveasring(String murl) {
        	String fileDirectoryPath = Environment.getExternalStorageDirectory() + "/blingtones/ringtones/" ;
		String targetFileName = fileNameOf(quoteText) + ".mp3";
	        boolean exists = (new File(fileDirectoryPath)).exists();
	        if (!exists){new File(fileDirectoryPath).mkdirs();} 
	        File file2 = new File(fileDirectoryPath, targetFileName);
	        if (!target.renameTo(file2)) {
	        	Toast.makeText(getApplicationContext(), quoteText + " " + getString(R.string.notsaved), Toast.LENGTH_SHORT).show();
	        	return false;
	        }
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fileDirectoryPath + targetFileName)));	
	        final ContentValues values = new ContentValues();
	        values.put(MediaStore.MediaColumns.DATA, file2.getAbsolutePath());
	        values.put(MediaStore.MediaColumns.TITLE, quoteText);
	        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
	        values.put(MediaStore.Audio.Media.ARTIST, "ringtones");
	        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
	        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
	        values.put(MediaStore.Audio.Media.IS_ALARM, false);
	        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
	        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file2.getAbsolutePath());
	        getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { file2.getAbsolutePath() });
	        Uri newUri = getContentResolver().insert(uri, values);
	        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
		Toast.makeText(getApplicationContext(), quoteText + " " + getString(R.string.setasringtone), Toast.LENGTH_SHORT).show();

		return true;
	}

	/**
	 * String.valueOf turns a null title into "null". Both replaces keep a title from adding
	 * directory levels, e.g. "AC/DC Riff" becomes "AC_DC Riff" and so one file in the target
	 * folder.
	 */
	private static String fileNameOf(String title) {
		return String.valueOf(title).replace(File.separatorChar, '_').replace('/', '_');
	}

	// Repeats the chosen save action a few times in the background, then reports it
	private class DownloadFilesTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... arg0) {
			// Five passes, each running the chosen save and then sleeping one second, so about
			// five seconds in all. After the first rename moves target away, later passes reach
			// the rename-failed branch.
			for (int i = 0; i < 5; i++){
				try
				{
					// With ID_2 or the default 0, no case matches and the pass only sleeps.
					switch (menuchoice)
					{
					case ID_1:
						saveasring(mURL);
						break;
					case ID_3:
						saveasnot(mURL);
						break;
					case ID_4:
						saveasalarm(mURL);
						break;
					}
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return "Executed";


		}

		@Override
		protected void onPostExecute(String result) {
			// Only the ringtone case closes the activity after its toast.
			switch (menuchoice)
			{
			case ID_1:
				Toast.makeText(getApplicationContext(), quoteText + " " + getString(R.string.setasringtone), Toast.LENGTH_SHORT).show();
				finish();
				break;
			case ID_3:
				Toast.makeText(getApplicationContext(), quoteText + " " + getString(R.string.setasnotification), Toast.LENGTH_SHORT).show();
				break;
			case ID_4:
				Toast.makeText(getApplicationContext(), quoteText + " " + getString(R.string.setasalarm), Toast.LENGTH_SHORT).show();
				break;
			}
			
			

		}
		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Reads the extras. position and sound default to 0, while url and title may be null. The play
	 * button stays unclickable and the progress bar visible until onPrepared.
	 */
	private void initScreen()
	{
		Intent intent = getIntent();
		mPosition = intent.getIntExtra("position", 0);
		mSound = intent.getIntExtra("sound", 0);
		mURL = intent.getStringExtra("url");
		mTitle = intent.getStringExtra("title");

		mDataSource = new DataSource();

		mPlayButton = (Button) findViewById(R.id.play_btn);
		mPlayButton.setOnClickListener(this);
		mPlayButton.clearFocus();
		mPlayButton.setClickable(false);
		mProgressBar.setVisibility(View.VISIBLE);

		player.setOnCompletionListener(this);
		player. setOnPreparedListener(this);

		mQuote = (TextView) findViewById(R.id.quote);
		mQuote.setText(mTitle);
		// Must be set before preparePlayer, which builds the temp file name from it.
		quoteText = mQuote.getText().toString();
		preparePlayer();

		// The ad view gets its unit id and loads only after the player setup has begun.
		mAdView = (MoPubView) findViewById(R.id.mainLayout2);
		mAdView.setAdUnitId(MOPUB3);
		mAdView.loadAd();

	}
	/**
	 * status chooses the check or cross icon; the OK button only closes the dialog.
	 */
	public void showAlertDialog(Context context, String title, String message, Boolean status) 
    {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setIcon((status) ? R.drawable.check1 : R.drawable.uncheck1);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

	/**
	 * Needs mPlayButton, so it is reached only after initScreen has run. It either reuses an
	 * existing temp file or downloads one first; in both branches the player is pointed at the
	 * url.
	 */
	private void preparePlayer() 
	{
		// Rebuilt here after resetPlayer, with both listeners added again because a new instance
		// has none.
		if(player == null) {
			player = new MediaPlayer();
			player.setOnCompletionListener(this);
			player.setOnPreparedListener(this);
		}
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		ext = Environment.getExternalStorageDirectory();
		String extension = ".mp3";  
		// For the title "Hello" this is <external storage>/blingtones/temp/Hello.mp3, the same
		// name the save methods use in their own folders.
		target = new File(ext, "blingtones/temp/" + fileNameOf(quoteText) + extension);
		// A temp file from an earlier visit skips the download and prepares at once.
		if (target.exists())
		{
			try {
				player.setDataSource(mURL);
				player.prepareAsync();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Marked for deletion at VM exit as well; onDestroy also deletes it.
			target.deleteOnExit();
			mPlayButton.setClickable(false);
			aq.download(mURL, target, new AjaxCallback<File>(){

				public void callback(String url, File file, AjaxStatus status) 
				{
					if (file != null)
					{
						Log.v(TAG, "FILE=" + status);
					} else {
						Log.v(TAG, "FILEFAILED=" + status);
					}
				    // Only a finished download leads to prepareAsync. On failure the button stays
				    // unclickable and the progress bar stays visible.
				    if (file != null)
				    {
				    	try {
							// Given the url argument of the callback, the same address that was
							// downloaded.
							player.setDataSource(url);
							player.prepareAsync();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
				    } else {
				    	Log.v(TAG, "FILEFAILED=" + status);
				    }
				}
			});
		}
	}

	/**
	 * Releasing here stops sound when the screen leaves the foreground; onResume builds a new
	 * player.
	 */
	protected void onPause()
	{
		super.onPause();
		resetPlayer();
	}
	/**
	 * Does nothing when the player is already null, so back, the actions, onPause and onDestroy
	 * can each call it in any order.
	 */
	public void resetPlayer()
	{
		if(player != null) {
			if (player.isPlaying()){player.stop();}
			player.release();
			player = null;
		}
	}
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * On the first resume after onCreate the player from construction is still set, so nothing is
	 * redone. After a pause it is null and gets rebuilt.
	 */
	protected void onResume()
	{
		// The screen was never set up because there was no connection, or the player from onCreate
		// is still in use.
		if (mPlayButton == null || player != null) {
			super.onResume();
			return;
		}
		// Always true at this point, since the branch above returned when player was set.
		if(player == null) {
			player = new MediaPlayer();
		}
		// Keeps the button disabled until onPrepared fires for the new player.
		mPlayButton.setClickable(false);
		mPlayButton.setBackgroundResource(R.drawable.play);
		player.setOnCompletionListener(this);
		player. setOnPreparedListener(this);
		preparePlayer();
		super.onResume();
	}

	protected void onDestroy()
	{
		super.onDestroy();
		resetPlayer();
		if (mAdView != null) {mAdView.destroy();}
		// After a successful save the file has already moved, so this deletes nothing; otherwise
		// it removes the temp download.
		if (target != null) {target.delete();}
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
    	if(id == CONTEXT_MENU_ID) 
    	{
    	    return iconContextMenu.createMenu(getString(R.string.setas_menu));
    	}
    	return super.onCreateDialog(id);
	}

	/**
	 * Play taps have three outcomes: rebuild a released player, stop a playing one, or start a
	 * prepared one. Each needs a live connection first.
	 */
	public void onClick(View clickedView) 
	{
		if(clickedView == mPlayButton) 
		{
			ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
			isInternetPresent = cd.isConnectingToInternet();
			if (isInternetPresent)
			{

			if(player == null) {
				// An action tapped without connection released the player: preparePlayer builds a
				// new one, which plays once ready.
				mPlayButton.setClickable(false);
				preparePlayer();
			} else if(player.isPlaying()) {
				// Pausing and rewinding to 0 acts as stop while keeping the player prepared, so
				// the next tap replays from the start.
				player.pause();
				player.seekTo(0);
				mPlayButton.setBackgroundResource(R.drawable.play);
			}else{
				mPlayButton.setBackgroundResource(R.drawable.stop);
				player.start();
				
			}
			} else {
				showAlertDialog(QuoteDetail.this, "Can't Connect To Servers", "Please Try Again.", false);
			}
		}

	}

	/**
	 * The player stays prepared after completion, so the next tap can start it again from the
	 * beginning.
	 */
	public void onCompletion(MediaPlayer mp) 
	{
		mPlayButton.setBackgroundResource(R.drawable.play);			
	}

	/**
	 * Starts playback as soon as preparation ends, then enables the button with the stop icon and
	 * hides the progress bar.
	 */
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		mPlayButton.setBackgroundResource(R.drawable.stop);
		mPlayButton.setClickable(true);
		mProgressBar.setVisibility(View.GONE);

	}

}
