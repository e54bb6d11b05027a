/*
 * Handles each intent on the IntentService worker thread: onHandleIntent checks the track, store
 * copies it and registers it in the media store, then RingtoneManager makes the new address the
 * default sound of the requested type. store picks its path by API level: from Android 10 the copy
 * is written through the media store with IS_PENDING set until done, before that it is written to
 * the public folder and then inserted by path. Any rows already pointing at the target path are
 * removed first. Every outcome, success or any exception, ends in exactly one local broadcast that
 * carries the ringtone type.
 */
package net.mivorio.dev715649.app1008431;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track (an asset, a file or an http(s) address) into the shared Ringtones,
 * Notifications or Alarms folder, adds it to the media store and makes it the default sound of
 * that type. Reports RINGTONE_SET, or ERROR with a message, as a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "net.mivorio.dev715649.app1008431.SetRingtoneService.AUDIO_ITEM"; // NON-NLS
    static final String EXTRA_AUDIO_FOLDER = "net.mivorio.dev715649.app1008431.SetRingtoneService.AUDIO_FOLDER"; // NON-NLS
    /**
     * Takes a RingtoneManager TYPE_* value; missing means TYPE_RINGTONE, and unknown types use the
     * Ringtones folder and the ringtone name.
     */
    static final String EXTRA_RINGTONE_TYPE = "net.mivorio.dev715649.app1008431.SetRingtoneService.RINGTONE_TYPE"; // NON-NLS
    static final String BROADCAST_RINGTONE_SET = "net.mivorio.dev715649.app1008431.SetRingtoneService.RINGTONE_SET"; // NON-NLS
    static final String BROADCAST_ERROR = "net.mivorio.dev715649.app1008431.SetRingtoneService.ERROR"; // NON-NLS
    static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev715649.app1008431.extra.ERROR_MESSAGE"; // NON-NLS

    /**
     * Used for both the connect and the read timeout of an http(s) track, 15 s each.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Read before the try so the error broadcast can carry the type as well.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if (item == null) {
                throw new IOException("No track was given");
            }
            if (item.type.isLiveStream()) {
                throw new IOException(getString(R.string.unable_to_set_live_stream,
                        getString(typeNameRes(type))));
            }
            // The track must be in the media store before it can be made the default, so store
            // runs first.
            Uri uri = store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(BROADCAST_RINGTONE_SET), type);
        } catch (Exception e) {
            Intent error = new Intent(BROADCAST_ERROR);
            // Some exceptions carry no message, e.g. a NullPointerException, so toString gives at
            // least the exception's class.
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            broadcast(error, type);
        }
    }

    /** Copies the track into the shared folder of the type and returns its media store address. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // The same name serves as the public folder before Android 10 and as RELATIVE_PATH from
        // it.
        String folderName = directoryName(type);
        File dir = Environment.getExternalStoragePublicDirectory(folderName);
        String name = fileName(item);
        File file = new File(dir, name);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The older row goes before the copy: newer systems delete a row's file with the row.
        removeOldRows(resolver, file.getAbsolutePath());

        ContentValues values = new ContentValues();
        int dot = name.lastIndexOf('.');
        // An empty or null title falls back to the file name without its extension, e.g.
        // "song.mp3" gives "song"; a name with no dot, or one that starts with it, is used whole.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0
                ? item.title : dot > 0 ? name.substring(0, dot) : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // Opened once for both branches; the finally closes it, while copy closes the output side.
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, apps write shared folders through the media store, which
                // picks the path (DATA) itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                // IS_PENDING 1 keeps the new row hidden from other apps until the copy finishes
                // and it is set back to 0.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = insert(resolver, table, values);
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (Exception e) {
                    // A failed copy removes the half-written row, and its file with it, before the
                    // error goes on to onHandleIntent.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
                return uri;
            }
            // Before Android 10 the folder may not exist yet and is created here.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            try {
                copy(in, new FileOutputStream(file));
            } catch (Exception e) {
                // A partial file is removed so no broken copy stays in the shared folder.
                file.delete();
                throw e;
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return insert(resolver, table, values);
        } finally {
            in.close();
        }
    }

    private static Uri insert(ContentResolver resolver, Uri table, ContentValues values) throws IOException {
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("Unable to add " + values.getAsString(MediaStore.MediaColumns.TITLE)
                    + " to the media store");
        }
        return uri;
    }

    /**
     * Removes the media store rows of the path one by one by their ids, as some providers refuse a
     * delete that matches nothing.
     */
    private static void removeOldRows(ContentResolver resolver, String path) {
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Matches rows by their DATA path, the absolute path of the target file.
        Cursor cursor = resolver.query(table, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(table, cursor.getLong(0)), null, null);
                }
            } finally {
                cursor.close();
            }
        }
    }

    private void broadcast(Intent intent, int type) {
        // LocalBroadcastManager matches with IntentFilter, which needs every category of the
        // intent in the filter, so receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset path is prefixed with the folder when one is given, e.g. folder "tracks"
            // and uri "a.mp3" open "tracks/a.mp3".
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        if (item.hasWebUrl()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getResponseCode connects and waits for the reply, so a slow server fails here after
            // the timeouts.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        // Anything that is neither an asset nor a web address is read as a local file.
        return new FileInputStream(filePath(item.uri));
    }

    /** Copies the stream into out, then closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("Unable to write the copy");
        }
        try {
            // Copies in 16 KiB chunks until read returns -1; in stays open for the caller to
            // close.
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static String filePath(String uri) {
        return uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri;
    }

    /** The track's title made safe for a file name, with the extension of its address. */
    private static String fileName(AudioItem item) throws IOException {
        // Only the last part of the address matters here, for its extension or as the fallback
        // name.
        String segment = item.hasWebUrl() ? Uri.parse(item.uri).getLastPathSegment() : filePath(item.uri);
        if (segment == null) {
            segment = "";
        }
        segment = segment.substring(segment.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        // dot > 0 means a name such as ".mp3" gets no extension and stays whole.
        String extension = dot > 0 ? segment.substring(dot) : "";

        String name = item.title != null
                ? item.title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim() : "";
        if (name.length() == 0) {
            name = segment;
        } else if (!name.toLowerCase(Locale.US).endsWith(extension.toLowerCase(Locale.US))) {
            name += extension;
        }
        if (name.length() == 0 || name.startsWith(".")) {
            // E.g. a null title and an address that ends in "/" leave an empty name and end here.
            throw new IOException("No file name for " + item.uri);
        }
        return name;
    }

    private static String mimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String mime = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
        return mime != null ? mime : "audio/*";
    }

    private static String directoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Names the sound type in the live-stream error, with the same fallback to ringtone as
     * directoryName.
     */
    private static int typeNameRes(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }
}
