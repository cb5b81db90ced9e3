/*
 * Serves in-memory media rows through the ContentProvider API. The builder methods append rows to
 * lists of column-to-value maps. query picks one list from the URI path, keeps the rows whose
 * column matches the first argument, and copies the projected columns into a MatrixCursor.
 * Playlist members are the same row maps as in tracks, so a playlist must be built after the
 * tracks it names.
 */
package com.calnozo.fhp.games;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The device's media store for tests: tracks, albums and playlists answering the queries MusicPlayer
 * makes (a "col = ?" selection filters on that column; sort orders are ignored).
 */
public class FakeMediaStore extends ContentProvider {
    final List<Map<String, Object>> tracks = new ArrayList<>();
    final List<Map<String, Object>> albums = new ArrayList<>();
    final List<Map<String, Object>> playlists = new ArrayList<>();
    /**
     * Member rows per playlist, keyed by the playlist id as a String because query looks them up
     * with a URI path segment.
     */
    final Map<String, List<Map<String, Object>>> members = new HashMap<>();

    /** Registers a store under the media authority. */
    public static FakeMediaStore install() {
        return Robolectric.buildContentProvider(FakeMediaStore.class).create("media").get();
    }

    public FakeMediaStore track(long id, String path, String title, long albumId) {
        Map<String, Object> row = new HashMap<>();
        row.put("_id", id);
        row.put("_data", path);
        row.put("title", title);
        row.put("album_id", albumId);
        tracks.add(row);
        return this;
    }

    public FakeMediaStore album(long id, String name) {
        Map<String, Object> row = new HashMap<>();
        row.put("_id", id);
        row.put("album", name);
        albums.add(row);
        return this;
    }

    /**
     * trackIndexes are positions in tracks, counted from 0 in the order track was called, not
     * track ids: playlist(5, "Rock", 2) holds the third track added.
     */
    public FakeMediaStore playlist(long id, String name, int... trackIndexes) {
        Map<String, Object> row = new HashMap<>();
        row.put("_id", id);
        row.put("name", name);
        playlists.add(row);
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i : trackIndexes) {
            list.add(tracks.get(i));
        }
        members.put(String.valueOf(id), list);
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        // The third path segment names the table: in external/audio/playlists/5/members it is
        // playlists, and the fourth segment 5 picks that playlist's members; any kind other than
        // playlists or albums reads tracks.
        String kind = path.get(2);
        List<Map<String, Object>> rows = kind.equals("playlists")
                ? (path.size() > 3 ? members.get(path.get(3)) : playlists)
                : kind.equals("albums") ? albums : tracks;
        if (selection != null && args != null) {
            // The column is the text before the first space or equals sign, so "album_id = ?"
            // filters on album_id; only args[0] is used.
            String column = selection.split("[ =]")[0];
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                // Values are compared as strings, so a Long 10 matches the argument "10", and a
                // row without the column gives "null".
                if (String.valueOf(row.get(column)).equals(args[0])) {
                    found.add(row);
                }
            }
            rows = found;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        // A count(*) projection returns a single row holding the number of rows left after
        // filtering.
        if (projection[0].equals("count(*)")) {
            cursor.addRow(new Object[] {rows.size()});
            return cursor;
        }
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // A projected column that the row lacks comes back as null.
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * onCreate returns true so the provider counts as loaded; the write methods change nothing.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
