/*
 * Handles each request intent on the IntentService's worker thread. It reads the track, the asset
 * folder and the sound type from extras named with PREFIX, writes the sound through a new
 * MediaStore row, and ends with one broadcast to this app whose action changes from RINGTONE_SET
 * to ERROR when a step throws.
 */
package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies its sound, an asset
 * under AUDIO_FOLDER or a remote file, to the external storage folder for that sound type, adds it
 * to the MediaStore and makes it the default. The outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Extra keys and result actions share this prefix, so senders and receivers must build their
	 * names the same way.
	 */
	private static final String PREFIX = "com.mivorio.dev540217.app748421.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A request without a type extra is treated as a ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String action = PREFIX + "RINGTONE_SET";
		try
		{
			// Any type other than notification or alarm, the default included, uses the ringtones
			// folder; TYPE_ALARM, for example, picks DIRECTORY_ALARMS and sets only IS_ALARM true
			// below.
			String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
				: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The file is named after the last segment of the track's address, so
			// ".../sounds/bell.mp3" becomes "bell.mp3".
			String name = Uri.parse(item.url).getLastPathSegment();
			// Asset tracks are opened at folder/url inside the app's assets; other tracks are
			// downloaded from their address.
			InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url) : new URL(item.url).openStream();

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= 29)
			{
				// The media store places the file itself; apps may not name its path.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = (uri == null) ? null : getContentResolver().openOutputStream(uri);
			}
			else
			{
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				out = new FileOutputStream(file);
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			// The input is closed here because this path never reaches the finally block of the
			// copy.
			if (uri == null || out == null)
			{
				in.close();
				throw new IOException("MediaStore refused " + name);
			}
			try
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			}
			finally
			{
				in.close();
				out.close();
			}
			// The default is set only after the whole copy has succeeded.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch (IOException | RuntimeException e)
		{
			// RuntimeException also covers a request with no track extra, where item is null.
			e.printStackTrace();
			action = PREFIX + "ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Naming the package limits the broadcast to receivers in this app.
		result.setPackage(getPackageName());
		sendBroadcast(result);
	}
}
