package com.mivorio.dev614087.app999467;

/**
 * On track info arrival, removes dialog 3, fills the activity's detail fields from the item and
 * info, then shows dialog 2.
 */
final class Audio556660$17 implements MetadataCallback {
    final Audio556660 activity;
    final AudioItem item;

    Audio556660$17(Audio556660 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataResult(String title, String album, String artist, String year) {
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();
        activity.trackTitle = item.title;
        // Null info blanks the fields so values from an earlier track are not shown.
        if (artist != null || year != null || album != null) {
            activity.trackAuthor = artist;
            activity.trackDate = year;
            activity.trackDescription = album;
        } else {
            activity.trackAuthor = "";
            activity.trackDate = "";
            activity.trackDescription = "";
        }
        activity.trackComments = "";
        activity.trackUrl = item.uri;
        activity.updateTrackDetails();
        // Set after the details are updated and before the options are refreshed.
        activity.trackInfoReady = true;
        activity.refreshTrackOptions();
        activity.showDialog(2);
    }
}
