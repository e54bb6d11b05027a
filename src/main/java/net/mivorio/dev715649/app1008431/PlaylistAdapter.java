/*
 * Binds a Playlist to RecyclerView rows: getItemCount and onBindViewHolder read the playlist, and
 * each RowHolder sends taps and long presses back to the screen's two listeners. The playlist and
 * the AudioCacheService can be replaced at any time, and both setters call notifyDataSetChanged so
 * every row is rebound with the new state. The cache service only adds the status text and the
 * cache menu entries, so with it null the rows still show a title and a description. A row's
 * context menu gets the screen's entries first and this adapter's cache and playback entries after
 * them.
 */
package net.mivorio.dev715649.app1008431;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of title and description, the current track's title in bold.
 * A tap on a row and a row's context menu are handed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told which row was tapped. */
    public interface ItemClickListener {
        void onPlaylistItemClick(int index);
    }

    /** Fills the context menu of the row that was long-pressed. */
    public interface ContextMenuCreator {
        void populateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    /**
     * Layout inflated for every row; it must hold views with the ids row_title, row_description
     * and row_status, which RowHolder looks up.
     */
    private final int rowLayout;
    /**
     * Status labels indexed by the CacheState ordinal, so the array's order must follow the enum's
     * declaration order.
     */
    private final String[] cacheStates;
    private Playlist playlist;
    private AudioCacheService cacheService;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.cacheStates = context.getResources().getStringArray(R.array.cache_states);
    }

    /** The track (an AudioItem) at the position, or null. */
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The audio cache whose state the rows and their menus show; null for none. */
    public void setCacheService(AudioCacheService cacheService) {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist can't be null here: with a null playlist getItemCount is 0, so no row is bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item == null ? null : item.title);
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item == null ? null : item.description);
        // With no track or no cache service the status is blank; otherwise the track's cache state
        // picks the label, e.g. the state with ordinal 2 shows cacheStates[2].
        holder.status.setText(item == null || cacheService == null ? ""
                : cacheStates[cacheService.getItem(item.uri).state.ordinal()]);
    }

    /**
     * Adds the cache entries that fit the row's track: download, cancel, stream or play, delete,
     * and for the current track pause, stop and play from the beginning. Each entry's group is its
     * action and its item id the row's position, as the screens' onContextItemSelected expect.
     */
    private void addCacheEntries(ContextMenu menu, int position) {
        AudioItem item = playlist == null ? null : playlist.getItem(position);
        if (item == null) {
            return;
        }
        // Live streams and tracks that can't be downloaded get no cache entries, only the playback
        // entries below.
        if (cacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
            CacheItem.CacheState state = cacheService.getItem(item.uri).state;
            // While a download is queued or running, cancel is the only cache entry offered.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheService.isDownloaded(item.uri)) {
                menu.add(15, position, 0, R.string.audio_context_menu_play);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(14, position, 0, R.string.audio_context_menu_stream);
            }
        }
        // playlist is non-null here, since a null playlist made item null above. Pause needs
        // Playing, while stop shows for any state but Stopped, so a paused current track offers
        // stop only.
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playbackState == AudioService.PlaybackState.Playing) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (playlist.playbackState != AudioService.PlaybackState.Stopped) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
        }
    }

    /**
     * Inner, not static, so its listeners reach the adapter's clickListener, menuCreator and
     * addCacheEntries.
     */
    class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            status = row.findViewById(R.id.row_status);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, not bind time, so it follows inserts and
                    // moves; it is RecyclerView.NO_POSITION (-1) while the row has no adapter
                    // position.
                    clickListener.onPlaylistItemClick(getAdapterPosition());
                }
            });
            // Makes the row long-clickable; a long press then opens this menu.
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // The screen's entries are added first, so they come before the cache entries
                    // in the menu.
                    menuCreator.populateItemContextMenu(menu, getAdapterPosition());
                    addCacheEntries(menu, getAdapterPosition());
                }
            });
        }
    }
}
