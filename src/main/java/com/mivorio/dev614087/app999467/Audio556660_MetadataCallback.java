/*
 * Created by onPrepareDialog for asset and remote items. The metadata task calls it with the tags
 * it found, and it hands control back to the activity by writing the activity's package-visible
 * fields and hooks.
 */
package com.mivorio.dev614087.app999467;

/**
 * On track info arrival, removes dialog 3, fills the activity's detail fields from the item and
 * info, then shows dialog 2.
 */
final class Audio556660_MetadataCallback implements MetadataCallback {
    final Audio556660 owner;
    final AudioItem item;

    Audio556660_MetadataCallback(Audio556660 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataResult(String title, String album, String artist, String year) {
        owner.removeDialog(3);
        owner.endTrackInfoFetch();
        owner.trackInfoTitle = item.title;
        // Null info blanks the fields so values from an earlier track are not shown.
        if (artist != null || year != null || album != null) {
            owner.trackInfoArtist = artist;
            owner.trackInfoYear = year;
            owner.trackInfoAlbum = album;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoYear = "";
            owner.trackInfoAlbum = "";
        }
        owner.trackInfoShoutcast = "";
        // The URI fills the description section of dialog 2.
        owner.trackUrl = item.uri;
        owner.scrollTrackInfoToTop();
        // Set after the details are updated and before the options are refreshed.
        owner.showingTrackInfo = true;
        owner.refreshOptionsMenu();
        owner.showDialog(2);
    }
}
