/*
 * Drives SetRingtoneService under Robolectric with an intent that carries an asset audio item, the
 * folder "audio" and a ringtone type, then reports the action of the newest broadcast the
 * application sent. A found asset is expected to become the alarm sound, and a missing one to
 * produce the error broadcast.
 */
package com.mivorio.dev540217.app748421;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * Extra keys and broadcast actions all share this prefix.
	 */
	private static final String P = "com.mivorio.dev540217.app748421.SetRingtoneService.";

	private String run(String url, int type)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
			.putExtra(P + "AUDIO_ITEM", new AudioItem(url, "Sunrise Theme", "", TrackType.ASSET))
			.putExtra(P + "AUDIO_FOLDER", "audio")
			.putExtra(P + "RINGTONE_TYPE", type);
		// Calling onHandleIntent directly runs the work synchronously on the test thread, so its
		// broadcast exists before the list is read.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The list keeps broadcasts from earlier runs in the same test, so only the last entry
		// belongs to this run.
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void anAssetBecomesTheAlarmSoundOrTheErrorIsBroadcast()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(P + "RINGTONE_SET", run("track1.mp3", RingtoneManager.TYPE_ALARM));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_ALARM));

		// The second run is expected to broadcast the error action rather than RINGTONE_SET.
		assertEquals(P + "ERROR", run("missing.mp3", RingtoneManager.TYPE_RINGTONE));
	}
}
