/*
 * Runs SetRingtoneService under Robolectric by calling onHandleIntent directly with the extras
 * keyed by the S prefix, then checks what it left behind: the default URI for the ringtone type,
 * the media row behind it, the copied file and the local broadcasts. setUp registers a receiver
 * that records each RINGTONE_SET or ERROR action without its prefix, so a test can compare the
 * whole list as one string. tearDown unregisters it so receivers don't pile up across tests.
 */
package com.mivorio.dev614087.app999467;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** SetRingtoneService started with the extras Audio556594.setRingtone puts. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Both the extras' keys and the broadcast actions start with this prefix, so cutting
	 * S.length() characters off an action turns the prefixed ERROR action into "ERROR".
	 */
	static final String S = "com.mivorio.dev614087.app999467.SetRingtoneService.";

	Application app;
	/**
	 * JUnit makes a new test instance for each test method, so every test starts with an empty
	 * list.
	 */
	final List<String> broadcasts = new ArrayList<>();
	BroadcastReceiver receiver;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
		filter.addAction(S + "ERROR");
		// An intent matches only if each of its categories is in the filter, so this lets through
		// broadcasts that carry CATEGORY_DEFAULT as well as those that carry none.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is kept in a field because tearDown must unregister the same instance.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction().substring(S.length()));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	void setAs(String assetFile, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		// An ASSET track with the folder "audio" points the service at assets/audio/<assetFile>,
		// the same path the main test opens to learn the expected size.
		intent.putExtra(S + "AUDIO_ITEM", new AudioItem(assetFile, "Evening Bells", "", AudioItem.TrackType.ASSET));
		intent.putExtra(S + "AUDIO_FOLDER", "audio");
		intent.putExtra(S + "RINGTONE_TYPE", type);
		// create() runs the service's onCreate, and the direct onHandleIntent call does the work
		// on the test thread, so it is done when this returns.
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
		service.onHandleIntent(intent);
		// LocalBroadcastManager delivers sendBroadcast through a main-looper handler, so the
		// looper is idled before the test reads broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetTrackBecomesDefaultOfEachType() throws Exception {
		// The three arrays line up by index: for i = 1 the type is TYPE_NOTIFICATION, the copy
		// must sit in the Notifications folder and only IS_NOTIFICATION may be 1.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		InputStream asset = app.getAssets().open("audio/evening_bells.mp3");
		int size = asset.available();
		asset.close();

		// The flags are checked right after each pass, so reusing one row with flags added up
		// would fail on the second pass, where IS_RINGTONE would still be 1.
		for (int i = 0; i < 3; i++) {
			setAs("evening_bells.mp3", types[i]);

			Uri def = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			Cursor entry = app.getContentResolver().query(def, null, null, null, null);
			// The URI is the failure message, so a default with no media row shows which URI it
			// was.
			assertTrue(def.toString(), entry.moveToFirst());
			// The DATA column holds the path of the copy, whose parent folder and byte length are
			// checked against the asset.
			File copy = new File(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
			assertEquals(folders[i], copy.getParentFile().getName());
			assertEquals(size, copy.length());
			for (int f = 0; f < 3; f++)
				assertEquals(flags[f], f == i ? 1 : 0, entry.getInt(entry.getColumnIndexOrThrow(flags[f])));
			entry.close();
		}
		assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", broadcasts.toString());
	}

	@Test
	public void unreadableTrackBroadcastsError() {
		// No such asset exists, so the service fails to read the track.
		setAs("missing.mp3", RingtoneManager.TYPE_ALARM);

		assertEquals("[ERROR]", broadcasts.toString());
		// Robolectric resets settings between tests, so the alarm default is still unset and stays
		// unset after the failure.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
