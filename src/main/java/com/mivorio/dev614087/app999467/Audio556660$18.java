package com.mivorio.dev614087.app999467;

/**
 * Fallback that shows dialog 2 with only the item's title and URL. The other fields are blanked.
 */
final class Audio556660$18 implements Runnable {
    final Audio556660 activity;
    final AudioItem item;

    Audio556660$18(Audio556660 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();
        // Here the refresh runs before trackInfoReady is set.
        activity.refreshTrackOptions();
        activity.trackTitle = item.title;
        activity.trackAuthor = "";
        activity.trackDate = "";
        activity.trackDescription = "";
        activity.trackComments = "";
        activity.trackUrl = item.uri;
        activity.updateTrackDetails();
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
