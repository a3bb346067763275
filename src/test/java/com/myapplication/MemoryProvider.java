/*
 * Holds content rows in memory for the tests: insert gives each row the next id and files it under
 * the uri's path, while query, update and getType find rows through rows(), which strips a
 * trailing numeric id from the path, matches it against _id and applies a single "column=?"
 * selection. delete changes nothing and returns 0.
 */
package com.myapplication;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's media store and contacts, for the tests: rows kept in memory a table per path,
 * found by the id at the end of the uri and by a "column=?" selection.
 */
public class MemoryProvider extends ContentProvider {

    /**
     * Tables are keyed by uri path without the id; each row is a ContentValues holding its own
     * _id.
     */
    final Map<String, List<ContentValues>> tables = new HashMap<>();
    /**
     * Starts at 0, so the first insert gets id 1; ids are never reused.
     */
    int lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    private static boolean hasId(Uri uri) {
        return TextUtils.isDigitsOnly(uri.getLastPathSegment());
    }

    List<ContentValues> rows(Uri uri, String selection, String[] args) {
        // For a path /x/y/5 the table is /x/y and only the row whose _id is "5" matches; a path
        // without a numeric end names the table itself and matches every row.
        String path = hasId(uri) ? uri.getPath().substring(0, uri.getPath().lastIndexOf('/')) : uri.getPath();
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : tables.computeIfAbsent(path, p -> new ArrayList<>())) {
            // A selection such as "TITLE=?" becomes the column "title" and is compared with the
            // first argument only; a row lacking that column never matches.
            if ((!hasId(uri) || row.getAsString("_id").equals(uri.getLastPathSegment()))
                    && (selection == null || args[0].equals(row.getAsString(selection.replace("=?", "").toLowerCase())))) {
                found.add(row);
            }
        }
        return found;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The values are copied, so later changes by the caller do not reach the stored row.
        ContentValues row = new ContentValues(values);
        row.put("_id", ++lastId);
        tables.computeIfAbsent(uri.getPath(), p -> new ArrayList<>()).add(row);
        return ContentUris.withAppendedId(uri, lastId);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<ContentValues> rows = rows(uri, selection, args);
        // With no projection the columns come from the first matching row, or just _id when
        // nothing matches.
        String[] columns = projection != null ? projection
                : rows.isEmpty() ? new String[]{"_id"} : rows.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<ContentValues> rows = rows(uri, selection, args);
        for (ContentValues row : rows) {
            // Rows are changed in place, so the table sees the new values; the count is the number
            // of rows matched.
            row.putAll(values);
        }
        return rows.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        List<ContentValues> rows = rows(uri, null, null);
        // The type is the mime_type of the first row found by path and id, or null when none is
        // found.
        return rows.isEmpty() ? null : rows.get(0).getAsString("mime_type");
    }
}
