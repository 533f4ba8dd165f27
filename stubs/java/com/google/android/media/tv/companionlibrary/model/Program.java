// Stand-in for the TV companion library's program model: a row of TvContract.Programs, built by the app.
// Only the members the app and this stand-in's sync call.
package com.google.android.media.tv.companionlibrary.model;

import android.content.ContentValues;
import android.media.tv.TvContract;

public class Program {
    private String title;
    private long startTimeUtcMillis;
    private long endTimeUtcMillis;
    private String description;
    private String[] canonicalGenres;
    private String posterArtUri;
    private String thumbnailUri;
    private InternalProviderData internalProviderData;

    private Program() {
    }

    /** The row of the channel with this row id. */
    public ContentValues toContentValues(long channelId) {
        ContentValues values = new ContentValues();
        // The channel row id is passed in here, unlike the companion library's Program, whose
        // toContentValues() takes no argument and writes the id set through its Builder's
        // setChannelId.
        values.put(TvContract.Programs.COLUMN_CHANNEL_ID, channelId);
        values.put(TvContract.Programs.COLUMN_TITLE, title);
        values.put(TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS, startTimeUtcMillis);
        values.put(TvContract.Programs.COLUMN_END_TIME_UTC_MILLIS, endTimeUtcMillis);
        values.put(TvContract.Programs.COLUMN_SHORT_DESCRIPTION, description);
        values.put(TvContract.Programs.COLUMN_CANONICAL_GENRE, canonicalGenres != null ? TvContract.Programs.Genres.encode(canonicalGenres) : null);
        values.put(TvContract.Programs.COLUMN_POSTER_ART_URI, posterArtUri);
        values.put(TvContract.Programs.COLUMN_THUMBNAIL_URI, thumbnailUri);
        values.put(TvContract.Programs.COLUMN_INTERNAL_PROVIDER_DATA, internalProviderData != null ? internalProviderData.toBytes() : null);
        return values;
    }

    public static class Builder {
        private final Program program = new Program();

        public Builder setTitle(String title) {
            program.title = title;
            return this;
        }

        public Builder setStartTimeUtcMillis(long startTimeUtcMillis) {
            program.startTimeUtcMillis = startTimeUtcMillis;
            return this;
        }

        public Builder setEndTimeUtcMillis(long endTimeUtcMillis) {
            program.endTimeUtcMillis = endTimeUtcMillis;
            return this;
        }

        public Builder setDescription(String description) {
            program.description = description;
            return this;
        }

        public Builder setCanonicalGenres(String[] canonicalGenres) {
            program.canonicalGenres = canonicalGenres;
            return this;
        }

        public Builder setPosterArtUri(String posterArtUri) {
            program.posterArtUri = posterArtUri;
            return this;
        }

        public Builder setThumbnailUri(String thumbnailUri) {
            program.thumbnailUri = thumbnailUri;
            return this;
        }

        public Builder setInternalProviderData(InternalProviderData internalProviderData) {
            program.internalProviderData = internalProviderData;
            return this;
        }

        public Program build() {
            return program;
        }
    }
}
