/*
 * Posted fallback for when no stats or tags are fetched. It closes progress dialog 3, ends the
 * fetch and opens info dialog 2 with only the item's title and URI.
 */
package com.mivorio.dev614087.app999467;

/**
 * Fallback that shows dialog 2 with only the item's title and URL. The other fields are blanked.
 */
final class Audio556660_EmptyInfoRunnable implements Runnable {
    final Audio556660 owner;
    final AudioItem item;

    Audio556660_EmptyInfoRunnable(Audio556660 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.endTrackInfoFetch();
        // Here the refresh runs before showingTrackInfo is set.
        owner.refreshOptionsMenu();
        owner.trackInfoTitle = item.title;
        // Empty strings make showInfoField hide the artist, year, album and stream sections
        // together with their headings.
        owner.trackInfoArtist = "";
        owner.trackInfoYear = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";
        owner.trackUrl = item.uri;
        owner.scrollTrackInfoToTop();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
