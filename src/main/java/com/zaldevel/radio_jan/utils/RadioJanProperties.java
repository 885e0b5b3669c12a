/*
 * Fields default to empty strings, so elements missing from the XML stay empty.
 */
package com.zaldevel.radio_jan.utils;

public class RadioJanProperties {
    public String url = "";
    public String port = "";
    public String shareText = "";
    public String shareTextWithTrack = "";
    public String freq = "";
}
