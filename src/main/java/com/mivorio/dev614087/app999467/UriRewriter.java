package com.mivorio.dev614087.app999467;

import android.net.Uri;

/** Prepares the URIs the website screen hands to other apps. */
final class UriRewriter {
	/**
	 * The key is a key of the string-hiding scheme the call sites came with. It stays
	 * undecoded: the URI passes on as it is, so its intent still goes to the scheme's handler.
	 */
	static Uri rewrite(Uri uri, int key) {
		return uri;
	}

	/** Intent filters match schemes case-sensitively, so the scheme is lower-cased. */
	static Uri toExternalUri(Uri uri) {
		return uri.normalizeScheme();
	}
}
