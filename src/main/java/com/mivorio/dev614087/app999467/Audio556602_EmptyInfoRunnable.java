/*
 * Runnable that Audio556602 posts when info cannot be looked up: either a live stream whose URI
 * equals lastBadHtml, or an asset that openFd could not open. It runs after showDialog(3) has
 * returned.
 */
package com.mivorio.dev614087.app999467;

final class Audio556602_EmptyInfoRunnable
        implements Runnable
{
    final AudioItem item;

    Audio556602_EmptyInfoRunnable(Audio556602 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the track info dialog without looked-up details. Only the item's title and
        // description are filled in, and every other field is blanked.
        owner.removeDialog(3);
        owner.endTrackInfoFetch();
        // Hides the screen's music_controls before the dialog opens.
        owner.holdMediaControlVisibility();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.scrollTrackInfoToTop();
        // onPrepareDialog fills dialog 2 only while this is true, so it is set before
        // showDialog(2).
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio556602 owner;
}
