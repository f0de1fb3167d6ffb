/*
 * Tests SetRingtoneService end to end under Robolectric. A stub radio server on a free port serves
 * the track. setAsSound starts the service with an AudioItem and a ringtone type, then drives it
 * until it stops itself. A local broadcast receiver registered in setUp records each answer's
 * action in answers. The tests then compare the recorded actions with the default sound that
 * RingtoneManager reports for each type.
 */
package com.ixlevan.usaflorida;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * Actions of the answers received, in arrival order; filled only when setAsSound idles the
	 * main looper, so tests read it after setAsSound returns.
	 */
	private final List<String> answers = new ArrayList<>();
	private StubRadioServer server;
	private String baseUrl;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the server pick a free port; getPort is read after start so baseUrl holds
		// the real one.
		server = new StubRadioServer(0);
		server.start();
		baseUrl = "http://localhost:" + server.getPort() + "/Radio97913/";

		// Registered as the stations register their SetRingtoneReceiver.
		IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
		// Both answers share one filter, so a test can check that exactly one of them arrived and
		// the other did not.
		filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
			new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					answers.add(intent.getAction());
				}
			}, filter);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/**
	 * Starts the service as a station's setRingtone does, then does the system's part: the
	 * service runs the intent on its worker thread, and its answer is delivered on the main looper.
	 */
	private void setAsSound(String url, int ringtoneType) throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		AudioItem item = new AudioItem(url, "Radio 97913 Jingle", "Station jingle", "", "", "",
			AudioItem.TrackType.FILE);

		Intent intent = new Intent(application, SetRingtoneService.class);
		intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", "");
		intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		// Under Robolectric startService only records the intent; the service is built from that
		// recorded intent below.
		application.startService(intent);

		Intent started = shadowOf(application).getNextStartedService();
		// startCommand(0, 1) delivers the intent, which the service then works on off the main
		// thread.
		Service service =
			Robolectric.buildService(SetRingtoneService.class, started).create().startCommand(0, 1).get();
		// Polls every 10 ms, at most 1000 times (about 10 seconds), until the service calls
		// stopSelf; if it never does, the loop ends and the asserts see whatever has arrived.
		for (int wait = 0; !shadowOf(service).isStoppedBySelf() && wait < 1000; wait++)
		{
			Thread.sleep(10);
		}
		// LocalBroadcastManager delivers on the main looper, so idling it runs the receiver and
		// fills answers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads to end of stream in 8192-byte chunks and closes it, so whole contents can be compared
	 * byte for byte.
	 */
	private static byte[] read(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void downloadedTrackBecomesTheDefaultSoundOfItsType() throws Exception
	{
		// Only the notification default may change: the stored file must equal the server's bytes
		// and the ringtone default stays unset.
		setAsSound(baseUrl + "track.wav", RingtoneManager.TYPE_NOTIFICATION);

		assertEquals(List.of("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET"), answers);
		Context context = RuntimeEnvironment.getApplication();
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		assertArrayEquals(read(new URL(baseUrl + "track.wav").openStream()),
			read(context.getContentResolver().openInputStream(sound)));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void unreadableTrackEndsInError() throws Exception
	{
		// A track the service cannot fetch must give only ERROR and leave the alarm default unset.
		setAsSound(baseUrl + "missing.wav", RingtoneManager.TYPE_ALARM);

		assertEquals(List.of("com.ixlevan.usaflorida.SetRingtoneService.ERROR"), answers);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(),
			RingtoneManager.TYPE_ALARM));
	}
}
