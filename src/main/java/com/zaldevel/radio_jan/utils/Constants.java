/*
 * String constants that, by their names, key a preferences store and its URL, port, frequency and
 * share-text entries.
 */
package com.zaldevel.radio_jan.utils;

public class Constants {
    public static final String PREFERENCES_URL = "radioJanPrefsUrl";
    public static final String PREFERENCES_PORT = "radioJanPort";
    public static final String PREFERENCES_FREQ = "radioJanFreq";
    public static final String PREFERENCES_SHARE_TEXT = "radioJanShareText";
    public static final String PREFERENCES_SHARE_TEXT_WITH_TRACK = "shareTextWithTrack";

    public static final String PREFERENCES_ALL = "radioJanPrefs";
}
