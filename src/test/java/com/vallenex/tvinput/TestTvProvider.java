package com.vallenex.tvinput;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** The system TV provider, which the host lacks: channel and program rows in memory (ids counted per table); no files. */
public class TestTvProvider extends ContentProvider {
    final List<ContentValues> channels = new ArrayList<>();
    final List<ContentValues> programs = new ArrayList<>();
    private long lastChannelId;
    private long lastProgramId;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The rows of the URI's table, by row id, input or channel. */
    synchronized List<ContentValues> rows(Uri uri) {
        List<String> path = uri.getPathSegments();
        List<ContentValues> rows = new ArrayList<>();
        for (ContentValues row : path.get(0).equals("channel") ? channels : programs) {
            if ((path.size() < 2 || path.get(1).equals(row.getAsString("_id")))
                    && matches(uri.getQueryParameter("input"), row.getAsString(TvContract.Channels.COLUMN_INPUT_ID))
                    && matches(uri.getQueryParameter("channel"), row.getAsString(TvContract.Programs.COLUMN_CHANNEL_ID))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.equals(value);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows(uri)) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        boolean channel = uri.getPathSegments().get(0).equals("channel");
        long id = channel ? ++lastChannelId : ++lastProgramId;
        row.put("_id", id);
        (channel ? channels : programs).add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        rows(uri).forEach(row -> row.putAll(values));
        return rows(uri).size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> rows = rows(uri);
        channels.removeAll(rows);
        programs.removeAll(rows);
        return rows.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
