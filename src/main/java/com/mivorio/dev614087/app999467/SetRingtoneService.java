/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * source folder and sound type from the extras, and copyTrack streams the track into a new media
 * store entry. The returned content URI then becomes the default sound of that type. The outcome
 * goes out as a local broadcast, so only receivers registered inside this app hear it.
 */
package com.mivorio.dev614087.app999467;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification or alarm sound: copies it to the public folder of that
 * type, adds it to the media store and sets it as the default. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev614087.app999467.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev614087.app999467.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev614087.app999467.SetRingtoneService.RINGTONE_TYPE";

	static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev614087.app999467.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.mivorio.dev614087.app999467.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra falls back to the ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		// Starts as ERROR and switches only after the default has been set, so an IOException and
		// a null URI both report ERROR.
		String result = BROADCAST_ERROR;
		try {
			Uri uri = copyTrack(item, folder, type);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = BROADCAST_RINGTONE_SET;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		Intent broadcast = new Intent(result);
		// Every category of an intent must appear in a receiver's filter, so receivers must list
		// CATEGORY_DEFAULT to get this broadcast.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Adds a media store entry flagged for the one type, in the public folder of that type, and
	 * copies the track into it: asset tracks from the app's assets (folder/uri), the others from
	 * their downloaded copy in the cache, or else from their URI. From Android 10 the media store
	 * places the file itself.
	 */
	private Uri copyTrack(AudioItem item, String folder, int type) throws IOException {
		InputStream in;
		AudioCacheMap cache = AudioCacheService.getRegisteredCache(AudioService.CACHE_FILE);
		// Sources are tried in order: asset first, then the cached download, then the network. The
		// registered cache may be absent, so it is checked for null before use.
		if (item.isAsset()) {
			in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
		} else if (cache != null && cache.isCached(item.uri)) {
			in = new FileInputStream(cache.getPath(item.uri));
		} else {
			in = new URL(item.uri).openStream();
		}
		try {
			// The file name is the URI's last path segment, so .../files/low_drum.mp3 gives
			// low_drum.mp3. That name also supplies the extension for the MIME type, and the title
			// when the item has none.
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE,
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			// Exactly one of the three flags is true for a known type. Any other type value leaves
			// all three false, while the file still goes to the ringtones folder.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			OutputStream out;
			Uri uri;
			// From Android 10 the media store creates the file itself from DISPLAY_NAME and
			// RELATIVE_PATH and hands back a stream to it. Earlier versions write the file
			// directly and record its absolute path in DATA.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, getPublicDirectory(type));
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = getContentResolver().openOutputStream(uri);
			} else {
				File directory = Environment.getExternalStoragePublicDirectory(getPublicDirectory(type));
				// The result of mkdirs is not checked. A missing folder surfaces as the
				// FileOutputStream's FileNotFoundException, an IOException that is reported as
				// ERROR.
				directory.mkdirs();
				File file = new File(directory, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				out = new FileOutputStream(file);
				// On this branch the file is opened before its entry is inserted, so the entry
				// points at a file that already exists.
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				// out closes before in, and both close even when the copy throws.
				out.close();
			}
			return uri;
		} finally {
			in.close();
		}
	}

	/**
	 * Anything other than notification or alarm, the ringtone type included, maps to the ringtones
	 * folder.
	 */
	private static String getPublicDirectory(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}
}
