/*
 * Helpers for audio and subtitle track lists. renameAndSortAudioTracks copies names and priorities
 * from configured tracks onto the tracks found in playback, matching on the language part before
 * the first "-", sorts by descending priority and returns where the previously selected track
 * ended up. The remaining static methods inspect language code arrays, map codes through
 * Track.ISO3_TO_LANGUAGE_MAP, pick a UI language name, build a JSON list of subtitle names and
 * find the first track matching a language code.
 */
package com.vallenex.android;

import android.content.Context;

import com.vallenex.android.playback.Track;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;

public class TrackUtils {

    /**
     * Renames the Tracks, updates their priority and sorts them by it
     *
     * @param selectedTrackId index of the currently selected track
     * @param audioTracks     configured audio tracks keyed by language code
     * @param playbackTracks  tracks located on the current playback
     * @return index of the selected track after sorting
     */
    public static int renameAndSortAudioTracks(int selectedTrackId, Map<String, Track> audioTracks, Track[] playbackTracks) {
        // Renaming must come first, because the sort that follows relies on the priorities it
        // assigns.
        renameTracksIfRequired(audioTracks, playbackTracks);
        return sortTracksAndGetCurrentSelection(selectedTrackId, playbackTracks);
    }

    private static void renameTracksIfRequired(Map<String, Track> audioTracks, Track[] playbackTracks) {
        for (Track playbackTrack : playbackTracks) {
            // "en-US" is reduced to "en" before the lookup in the configured map.
            String playbackTracksLanguageCode = playbackTrack.getLangCode().split("-")[0];
            if (audioTracks.containsKey(playbackTracksLanguageCode)) {
                Track localAudioTrack = audioTracks.get(playbackTracksLanguageCode);
                playbackTrack.setName(localAudioTrack.getName());
                playbackTrack.setPriority(localAudioTrack.getPriority());
            } else {
                // Tracks without a configured entry get priority -1, so they sort after tracks
                // whose configured priority is zero or higher.
                playbackTrack.setPriority((byte) -1);
            }
        }
    }

    private static int sortTracksAndGetCurrentSelection(int selectedTrackId, Track[] playbackTracks) {
        Track currentSelectedTrack = null;
        if (selectedTrackId >= 0) {
            // The selected Track object is remembered before sorting so its new position can be
            // found afterwards.
            currentSelectedTrack = playbackTracks[selectedTrackId];
        }

        // The comparator orders by descending priority, and Arrays.sort for objects is stable, so
        // tracks with equal priority keep their relative order.
        Arrays.sort(playbackTracks, (firstTrack, secondTrack) ->
                secondTrack.getPriority() - firstTrack.getPriority());

        // With tracks [de priority -1, en priority 2] and selection 0, the sort gives [en, de] and
        // the result is 1; a negative selection is returned unchanged.
        return currentSelectedTrack != null ? Arrays.asList(playbackTracks).indexOf(currentSelectedTrack) :
                selectedTrackId;
    }

    public static boolean tracksHaveTwoSymbolCodes(String[] tracks) {
        boolean isTwoSymbol = false;
        if (tracks != null && tracks.length > 0) {
            // Only the first entry is checked: "en-US" gives "en" and true, while "eng" gives
            // false.
            String languageCode = tracks[0].split("-")[0];
            if (languageCode != null && languageCode.length() == 2) {
                isTwoSymbol = true;
            }
        }

        return isTwoSymbol;
    }

    public static String[] convertToLanguageCode(String[] tracks) {
        String[] languageCodes = new String[tracks.length];

        for (int index = 0; index < tracks.length; index++) {
            String languageCode = tracks[index];

            // Entries with no mapping are copied through unchanged.
            String langName = Track.ISO3_TO_LANGUAGE_MAP.get(languageCode);
            if (langName != null) {
                languageCode = langName;
            }

            languageCodes[index] = languageCode;
        }

        return languageCodes;
    }

    public static String getSelectedTrackLanguage(Track[] playbackTracks, int selectedTrackId, Context context) {
        String selectedTrackLanguage = "";
        if (playbackTracks.length > 0) {
            // A selection of -1 falls back to the first track, and an empty array gives "".
            if (selectedTrackId == -1) {
                selectedTrackLanguage = playbackTracks[0].getLanguageNameForUI(context);
            } else {
                selectedTrackLanguage = playbackTracks[selectedTrackId].getLanguageNameForUI(context);
            }
        }

        return selectedTrackLanguage;
    }

    public static JSONArray getSubtitleList(Track[] subtitleTracks, Context context) {
        JSONArray subtitleJsonArray = new JSONArray();
        for (Track subtitle : subtitleTracks) {
            // Entries whose language name equals the "subtitles off" string, ignoring case, are
            // left out of the list.
            if (!subtitle.getLanguageName().equalsIgnoreCase(context.getString(R.string.subtitles_off))) {
                subtitleJsonArray.put(subtitle.getLanguageName());
            }
        }

        return subtitleJsonArray;
    }

    /**
     * Retrieve the index of the language that matches the isoLanguage code
     * @param playbackTracks list of audio tracks
     * @param isoLangCode target language content code
     * @return index of the preferredTrack, or -1 if none matches
     */
    public static int getPreferredTrackIndex(String[] playbackTracks, String isoLangCode) {
        int preferredPlaybackTrackIndex = -1;
        if (isoLangCode == null) {
            return preferredPlaybackTrackIndex;
        }
        for (int index = 0; index < playbackTracks.length; index++) {
            String playbackTrackLanguage = playbackTracks[index].split("-")[0];
            // The first match wins; the startsWith test is case-sensitive, so with tracks
            // ["fr-FR", "eng"] and code "en", "eng" matches and the result is 1.
            if (playbackTrackLanguage != null && (playbackTrackLanguage.equalsIgnoreCase(isoLangCode) || playbackTrackLanguage.startsWith(isoLangCode))) {
                preferredPlaybackTrackIndex = index;
                break;
            }
        }

        return preferredPlaybackTrackIndex;
    }
}
