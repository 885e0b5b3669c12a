/*
 * Callback contract with two argument-free notifications, one for on, one for off.
 */
package com.zaldevel.radio_jan.widgets.listeners;

public interface OnRadioOnOffListener {
    void onRadioOn();
    void onRadioOff();
}
