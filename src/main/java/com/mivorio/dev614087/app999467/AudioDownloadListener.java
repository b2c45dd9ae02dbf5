package com.mivorio.dev614087.app999467;

/**
 * Ties a download result to the owner screen and the item it was started for.
 */
final class AudioDownloadListener implements ShoutcastStatsTask.Listener {

    final Audio556623 owner;
    final AudioItem item;

    AudioDownloadListener(final Audio556623 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatsResult(final DownloadResult data) {
        Audio556623.handleItemResult(owner, item, data);
    }

    @Override
    public final void onError(final String errorMessage, final int errorCode) {
        // only these two error codes keep the message
        if (errorCode == -3 || errorCode == -1) {
            // Other codes leave any earlier message unchanged.
            owner.lastErrorMessage = errorMessage;
        }
    }
}
