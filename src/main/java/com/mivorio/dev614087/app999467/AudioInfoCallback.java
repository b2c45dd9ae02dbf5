/*
 * Takes metadata for one item and closes dialog 3. It then ends the owner's track-info fetch and
 * fills the owner's track-info fields, before opening dialog 2 to show them. The title and
 * description always come from the item rather than the tags, and the Shoutcast field is always
 * blanked.
 */
package com.mivorio.dev614087.app999467;

final class AudioInfoCallback implements MetadataCallback {

    final Audio556623 owner;
    final AudioItem item;

    AudioInfoCallback(final Audio556623 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataResult(String title, String album, String artist, String year) {
        owner.removeDialog(3);

        Audio556623.endTrackInfoFetch(owner);

        owner.trackInfoTitle = item.title;
        // Null tags clear the fields rather than keeping values from a previous item.
        if (artist != null || album != null || year != null) {
            owner.trackInfoArtist = artist;
            owner.trackInfoAlbum = album;
            owner.trackInfoYear = year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio556623.scrollTrackInfoToTop(owner);
        // Set after the scroll position is reset.
        owner.showingTrackInfo = true;

        Audio556623.resetDisplay(owner);

        owner.showDialog(2);
    }
}
