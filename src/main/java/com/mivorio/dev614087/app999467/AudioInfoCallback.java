package com.mivorio.dev614087.app999467;

/**
 * Fills the owner's info fields for one item, then swaps dialog 3 for dialog 2.
 */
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

        Audio556623.clearTrackInfo(owner);

        owner.infoTitle = item.title;
        // A null trackInfo clears the fields rather than keeping values from a previous item.
        if (artist != null || album != null || year != null) {
            owner.infoArtist = artist;
            owner.infoAlbum = album;
            owner.infoGenre = year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audio556623.showItemDetails(owner);
        // Set after the details are shown.
        owner.infoUpdated = true;

        Audio556623.resetDisplay(owner);

        owner.showDialog(2);
    }
}
