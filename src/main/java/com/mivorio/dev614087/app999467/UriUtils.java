/*
 * Classifies URIs by scheme and turns them into display strings or into dial URIs.
 */
package com.mivorio.dev614087.app999467;

import android.net.Uri;

/** Tests and display forms of the URIs the website screen meets. */
final class UriUtils {
	/** The app's own links, mivorio://<ScreenClassName>, name one of its screens. */
	static boolean isInternalLink(Uri uri) {
		// This check is case-sensitive, unlike isWebUri, so an upper-case scheme is not treated as
		// internal.
		return "mivorio".equals(uri.getScheme());
	}

	static boolean isWebUri(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/** The URI as a person reads it, with its escapes decoded. */
	static String getDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** A web address without its scheme and trailing slash, e.g. www.example.com. */
	static String formatForDisplay(String url) {
		String text = url.replaceFirst("^(?i)https?://", "");
		return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
	}

	/** tel:<number> rebuilt so the number is encoded as the dialer expects (e.g. '#'). */
	static Uri getDialUri(Uri uri) {
		// fromParts encodes the number, so a '#' in it becomes %23 in the result.
		return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
	}
}
