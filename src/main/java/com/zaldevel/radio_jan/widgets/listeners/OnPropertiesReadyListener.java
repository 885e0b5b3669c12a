/*
 * Callback contract with one method that hands a RadioJanProperties object to its implementer.
 */
package com.zaldevel.radio_jan.widgets.listeners;

import com.zaldevel.radio_jan.utils.RadioJanProperties;

public interface OnPropertiesReadyListener {
    void onPropertiesReadFinished(RadioJanProperties properties);
}
