/*
 * Checks how EasyPermissions.onRequestPermissionsResult sorts an answer and when it runs methods
 * marked AfterPermissionGranted. Each case builds fresh callbacks that record calls as strings in
 * order, so a whole sequence is compared in one assertion.
 */
package com.zaldevel.radio_jan;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;

import com.zaldevel.radio_jan.utils.permissions.AfterPermissionGranted;
import com.zaldevel.radio_jan.utils.permissions.EasyPermissions;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EasyPermissionsTest {

    /**
     * Records every callback as text, so both which callbacks ran and their order are checked.
     */
    static class Callbacks implements EasyPermissions.PermissionCallbacks {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onPermissionsGranted(int requestCode, List<String> perms) {
            calls.add("granted " + requestCode + " " + perms);
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> perms) {
            calls.add("denied " + requestCode + " " + perms);
        }

        /**
         * Private on purpose in the test: runAnnotatedMethods reads declared methods and sets them
         * accessible, so a private method still runs.
         */
        @AfterPermissionGranted(100)
        private void afterMicrophone() {
            calls.add("after 100");
        }
    }

    /**
     * A new Callbacks per answer keeps calls from earlier cases out of the list.
     */
    private static List<String> answer(int requestCode, String[] perms, int... results) {
        Callbacks callbacks = new Callbacks();
        EasyPermissions.onRequestPermissionsResult(requestCode, perms, results, callbacks);
        return callbacks.calls;
    }

    @Test
    public void annotatedMethodRunsOnlyWhenAllOfItsRequestIsGranted() {
        String[] mic = {"RECORD_AUDIO"};
        String[] two = {"RECORD_AUDIO", "CAMERA"};
        // Granted for code 100: granted is reported first, then the method marked 100 runs.
        assertEquals(List.of("granted 100 [RECORD_AUDIO]", "after 100"), answer(100, mic, PackageManager.PERMISSION_GRANTED));
        // Code 102 has no marked method, so only granted is reported.
        assertEquals(List.of("granted 102 [RECORD_AUDIO]"), answer(102, mic, PackageManager.PERMISSION_GRANTED));
        assertEquals(List.of("denied 100 [RECORD_AUDIO]"), answer(100, mic, PackageManager.PERMISSION_DENIED));
        // A mixed answer reports both groups but runs no marked method, which needs every
        // permission granted.
        assertEquals(List.of("granted 100 [RECORD_AUDIO]", "denied 100 [CAMERA]"),
                answer(100, two, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED));
    }
}
