/*
 * Opens the track-info dialog for an item with no tags, used when the tags can't be had: it closes
 * the loading dialog, clears the running task and the pending item, fills title and description,
 * blanks the rest and shows the dialog.
 */
package net.mivorio.dev715649.app1008431;

final class TrackTagsFallbackRunnable implements Runnable {

    final Audio568548 activity;

    final AudioItem item;

    TrackTagsFallbackRunnable(Audio568548 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // The loading dialog and the task reference are cleared before anything else, so no later
        // answer from that task finds them.
        activity.removeDialog(Audio568548.DIALOG_LOADING_TRACK_INFO);
        activity.clearTrackInfoTask();
        // Same display as a null lookup result, but the pending item is cleared before the fields
        // are filled.
        activity.clearGettingTrackItem();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // All fields are filled before the dialog is prepared, and the dialog opens last.
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio568548.DIALOG_TRACK_INFO);
    }
}
