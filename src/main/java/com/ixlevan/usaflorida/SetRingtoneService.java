package com.ixlevan.usaflorida;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track, an asset in
 * the playlist's folder or a file at a URL, is kept in the public folder for that kind of sound
 * and added to the media store, and that entry becomes the default. The outcome is broadcast
 * locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService
extends IntentService
{
	private static final String EXTRA_AUDIO_ITEM = "com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE";

	private static final String BCAST_RINGTONE_SET = "com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET";
	private static final String BCAST_ERROR = "com.ixlevan.usaflorida.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	/**
	 * A track that can't be read or written, a media store that takes no entry, or a settings
	 * write that is refused ends in ERROR.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		String action = BCAST_ERROR;

		try
		{
			InputStream in = openTrack(item, folder);

			try
			{
				Uri uri = saveTrack(in, item, ringtoneType);

				if (uri != null)
				{
					RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
					action = BCAST_RINGTONE_SET;
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException | SecurityException e)
		{
			e.printStackTrace();
		}

		Intent resultIntent = new Intent(action);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	/**
	 * An asset is read from the playlist's folder in the assets, any other track from its URL.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException
	{
		InputStream in;

		if (item.isAsset())
		{
			String assetsFile = item.uri;

			if ((folder != null) && (!"".equals(folder)))
			{
				assetsFile = folder + "/" + assetsFile;
			}

			in = getAssets().open(assetsFile);
		}
		else
		{
			in = new URL(item.uri).openStream();
		}

		return in;
	}

	/**
	 * Keeps the track, under its own file name, in the public folder for the type and adds it to
	 * the media store as a sound of that type. Returns the entry, or null when the store takes
	 * none. Since Android 10 the media store makes the file in the folder it is given; before, the
	 * file is written first and entered by its path.
	 */
	private Uri saveTrack(InputStream in, AudioItem item, int ringtoneType) throws IOException
	{
		String directoryName = getDirectoryName(ringtoneType);
		String fileName = Uri.parse(item.uri).getLastPathSegment();

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		Uri uri;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);

			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

			if (uri != null)
			{
				copy(in, getContentResolver().openOutputStream(uri));
			}
		}
		else
		{
			File directory = Environment.getExternalStoragePublicDirectory(directoryName);
			directory.mkdirs();

			File file = new File(directory, fileName);
			copy(in, new FileOutputStream(file));

			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());

			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}

		return uri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int count;

			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Only the three RingtoneManager types are valid; any other throws.
	 */
	private static String getDirectoryName(int ringtoneType)
	{
		String name;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				name = Environment.DIRECTORY_RINGTONES;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				name = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				name = Environment.DIRECTORY_ALARMS;
				break;
			}

			default:
			{
				throw(new IllegalArgumentException("Invalid type: " + ringtoneType));
			}
		}

		return name;
	}
}
