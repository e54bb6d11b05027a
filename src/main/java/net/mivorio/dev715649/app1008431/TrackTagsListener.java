/*
 * Answers a tag read for one item on the main thread: it closes the loading dialog, clears the
 * running task, copies title, tags and description into the activity's track-info fields, then
 * prepares and opens the track-info dialog.
 */
package net.mivorio.dev715649.app1008431;

final class TrackTagsListener
    implements TrackInfoListener
{

    final Audio568548 activity;

    final AudioItem item;

    TrackTagsListener(Audio568548 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(Audio568548.DIALOG_LOADING_TRACK_INFO);
        // Clears the running task first, so the activity no longer treats a lookup as under way.
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // A null result still shows the panel with the item's title and description and blank
        // artist, album and year.
        if(info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always blank for tags read from a file or asset.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Fields are filled before the dialog is prepared, and showingTrackInfo is set before the
        // dialog opens.
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        // The pending item is cleared only after the fields are filled and prepared, just before
        // the dialog opens.
        activity.clearGettingTrackItem();
        activity.showDialog(Audio568548.DIALOG_TRACK_INFO);
    }
}
