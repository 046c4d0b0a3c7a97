package com.quanorio.ringtonesultimate;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: opens the clip screen with Robolectric as the phone, for the clip at -Durl titled
 * -Dtitle, and prints what it shows. Run alone (see README); not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class QuoteDetailStart
{
	@Test
	public void start() throws Exception
	{
		String url = System.getProperty("url");
		String title = System.getProperty("title");
		// The phone's part: Robolectric's MediaPlayer plays a clip it has been told about
		ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuoteDetail.class).putExtra("url", url).putExtra("title", title);
		final QuoteDetail screen = Robolectric.buildActivity(QuoteDetail.class, intent).setup().get();
		QuoteDetailTest.await(() -> screen.player != null && screen.player.isPlaying());

		File temp = new File(Environment.getExternalStorageDirectory(), "blingtones/temp/" + title.replace('/', '_') + ".mp3");
		System.out.println("title:   " + ((TextView) screen.findViewById(R.id.quote)).getText());
		System.out.println("playing: " + screen.player.isPlaying());
		System.out.println("clip:    " + temp + " (" + temp.length() + " bytes)");
	}
}
