/*
 * Turns links from the website screen into Intents: sms links become send-to intents, internal
 * links start one of this app's screens by class name, and other URLs go to any app that views
 * them.
 */
package com.mivorio.dev614087.app999467;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Starts what a link in the website screen points to. */
final class LinkLauncher {
	/** The screen hands it sms and smsto links: a message to the number is opened. */
	static Intent createIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, uri);
	}

	/**
	 * Opens the screen an internal link names: mivorio://<ScreenClassName>. False when no such
	 * screen can be started.
	 */
	static boolean openLink(Activity activity, Uri uri) {
		try {
			Class<?> screen = Class.forName(activity.getPackageName() + "." + uri.getHost());
			activity.startActivity(new Intent(activity, screen));
			return true;
		} catch (ClassNotFoundException | ActivityNotFoundException ex) {
			return false;
		}
	}

	/** Throws ActivityNotFoundException when no app views the URL. */
	static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
