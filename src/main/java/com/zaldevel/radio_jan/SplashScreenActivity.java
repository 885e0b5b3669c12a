/*
 * Fetches the radio's settings through NetworkManager, saves them under the preference keys
 * MainActivity reads in its onCreate, and then opens MainActivity. A missing network or a null
 * result shows a non-cancelable dialog whose Retry repeats the check and fetch and whose Cancel
 * finishes this activity. RECORD_AUDIO is requested after the save if it is not yet held, and
 * MainActivity opens whether it is granted or denied.
 */
package com.zaldevel.radio_jan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;

import com.zaldevel.radio_jan.utils.Constants;
import com.zaldevel.radio_jan.utils.NetworkManager;
import com.zaldevel.radio_jan.utils.RadioJanProperties;
import com.zaldevel.radio_jan.utils.permissions.EasyPermissions;
import com.zaldevel.radio_jan.utils.permissions.PermissionRequestCode;
import com.zaldevel.radio_jan.widgets.listeners.OnPropertiesReadyListener;

import java.util.List;

public class SplashScreenActivity extends Activity implements EasyPermissions.PermissionCallbacks {

	/**
	 * Set in onDestroy so a fetch result that arrives after the activity is gone is ignored.
	 */
	private boolean isFinished = false;
	private NetworkManager networkManager = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screen);
        
        networkManager = new NetworkManager(getApplicationContext(), new OnPropertiesReadyListener() {
			
			@Override
			public void onPropertiesReadFinished(RadioJanProperties props) {
				
				// A result arriving once the activity is finishing or destroyed is dropped, so no
				// dialog or activity is started from a dead context.
				if (isFinished || isFinishing()) {
					return;
				}
				
				if (props == null) {
					openErrorDialog();
				} else {
					SharedPreferences prefs = getSharedPreferences(Constants.PREFERENCES_ALL, Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					
					edit.putString(Constants.PREFERENCES_PORT, props.port);
					edit.putString(Constants.PREFERENCES_SHARE_TEXT, props.shareText);
					edit.putString(Constants.PREFERENCES_SHARE_TEXT_WITH_TRACK, props.shareTextWithTrack);
					edit.putString(Constants.PREFERENCES_URL, props.url);
					edit.putString(Constants.PREFERENCES_FREQ, props.freq);
					
					// commit() writes synchronously, so the values are stored before
					// MainActivity's onCreate reads them.
					edit.commit();
					
					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					// With the permission held, MainActivity opens at once; otherwise it opens
					// from onPermissionsGranted or onPermissionsDenied after the request.
					if (EasyPermissions.hasPermissions(SplashScreenActivity.this, Manifest.permission.RECORD_AUDIO)) {
	                	startActivity(intent);
						finish();
	                } else {
	                	EasyPermissions.requestPermissions(SplashScreenActivity.this, null, PermissionRequestCode.MICROPHONE, false, Manifest.permission.RECORD_AUDIO);
	                }
				}
			
			}
		});
        	        
        if (isNetworkConnected()) {
        	networkManager.getProperties();
        } else {
        	openNoNetworkDialog();
        }
    }
	
	/**
	 * Any active network counts as connected.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo() != null;
	}
	
	private void openNoNetworkDialog() {
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.no_network_title))
        .setMessage(getString(R.string.no_network_msg))
		.setCancelable(false)
        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	if (isNetworkConnected()) {
            		networkManager.getProperties();
            	} else {
            		// Still offline, so the same dialog is shown again and the user loops here
            		// until online or Cancel.
            		openNoNetworkDialog();
            	}
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	finish();
            }
        }).show();
	}
	
	private void openErrorDialog() {
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.error_title))
        .setMessage(getString(R.string.error_msg))
		.setCancelable(false)
        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Retry from the error dialog checks connectivity first, so an offline retry
            	// switches to the no-network dialog.
            	if (isNetworkConnected()) {
            		networkManager.getProperties();
            	} else {
            		openNoNetworkDialog();
            	}
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	finish();
            }
        }).show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result returned to this activity finishes it.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isFinished = true;
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// The permission outcome does not change the flow; MainActivity skips the amplitude view
		// when RECORD_AUDIO is missing.
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		finish();
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		finish();
	}
}
