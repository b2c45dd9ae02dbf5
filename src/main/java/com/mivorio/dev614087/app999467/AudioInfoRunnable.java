/*
 * Shows track info built from the item alone, with artist, album, year and Shoutcast blanked, and
 * then opens dialog 2. Unlike AudioInfoCallback, it calls resetDisplay before filling the fields
 * rather than after.
 */
package com.mivorio.dev614087.app999467;

final class AudioInfoRunnable implements Runnable {

    final Audio556623 owner;
    final AudioItem item;

    AudioInfoRunnable(final Audio556623 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audio556623.endTrackInfoFetch(owner);

        Audio556623.resetDisplay(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio556623.scrollTrackInfoToTop(owner);
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
