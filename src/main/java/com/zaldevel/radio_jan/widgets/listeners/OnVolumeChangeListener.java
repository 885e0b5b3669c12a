/*
 * Callback contract passing a volume as a float; no range is enforced here.
 */
package com.zaldevel.radio_jan.widgets.listeners;

public interface OnVolumeChangeListener {
    void onVolumeChanged(float volume);
}
