/*
 * Integer request codes for microphone and storage permission requests.
 */
package com.zaldevel.radio_jan.utils.permissions;

public interface PermissionRequestCode {
    int MICROPHONE = 100;
    int STORAGE = 102;
}
