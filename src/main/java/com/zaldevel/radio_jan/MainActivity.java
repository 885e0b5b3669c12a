/*
 * Plays a single internet radio stream whose URL, share texts and frequency label come from shared
 * preferences written before launch. A rotary SoundWidgetView drives the player: its on/off
 * callbacks create or release the MediaPlayer, and its angle is mapped to STREAM_MUSIC volume
 * steps. Once the stream is prepared, a scheduled executor polls the stream's ICY title every 10
 * seconds. A Visualizer feeds waveform peaks to the amplitude view when RECORD_AUDIO is granted,
 * and a phone-state listener pauses and resumes playback around calls. The pause and resume
 * callbacks stop and restart title polling, drawing and the Visualizer, while playback itself
 * keeps running in the background.
 */
package com.zaldevel.radio_jan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.zaldevel.radio_jan.utils.Constants;
import com.zaldevel.radio_jan.utils.IcyStreamMeta;
import com.zaldevel.radio_jan.utils.RadioJanProperties;
import com.zaldevel.radio_jan.utils.permissions.EasyPermissions;
import com.zaldevel.radio_jan.widgets.LoadingView;
import com.zaldevel.radio_jan.widgets.SoundAmplitudeView;
import com.zaldevel.radio_jan.widgets.SoundWidgetView;
import com.zaldevel.radio_jan.widgets.listeners.OnRadioOnOffListener;
import com.zaldevel.radio_jan.widgets.listeners.OnVolumeChangeListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity implements EasyPermissions.PermissionCallbacks {

	private SoundWidgetView volumeSeek = null;
	private MediaPlayer mMediaPlayer;
	/**
	 * Set true once the stream is prepared and false when the radio is turned off; onResume and
	 * playMedia restart title polling only while it is true, and Back only sends the task to the
	 * background while it is true.
	 */
	private boolean isPlaying = false;
	private View shareButton = null;
	private LinearLayout visualizerContainerLayout = null;
	private Visualizer mVisualizer = null;
	private SoundAmplitudeView amplitudeView = null;
	/**
	 * Non-null while title polling is scheduled; starters check it for null so a second poll loop
	 * is not stacked, and stoppers null it after shutdownNow.
	 */
	private ScheduledExecutorService executor = null;
	private int volume = 0;
	/**
	 * Replaced in onCreate by the stream's real maximum index; the dial's max angle divided by it
	 * gives the angle per volume step.
	 */
	private int maxVolume = 7;
	private AudioManager mAudioManager = null;
	private IcyStreamMeta metaDataReader = null;
	private TextView currentSongNameTextView = null;
	/**
	 * Volume found at launch, put back on STREAM_MUSIC in onDestroy.
	 */
	private int onStartVolume = 0;
	private Visualizer.OnDataCaptureListener mDataCaptureListener = null;
	/**
	 * Lets onResume skip the dial sync on the first resume that follows onCreate.
	 */
	private boolean isFirstStart = true;
	private LoadingView loadingView = null;
	private RadioJanProperties props = null;
	/**
	 * Latest ICY title; it is empty until the first poll answers and again after the radio goes
	 * off, and the share button reads it.
	 */
	private String currentSongName = "";
	private static final String TAG = "MediaPlayerDemo";
	private PhoneStateListener phoneStateListener = null;
	private TelephonyManager mgr = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		
		props = new RadioJanProperties();
		
		SharedPreferences prefs = getSharedPreferences(Constants.PREFERENCES_ALL, Context.MODE_PRIVATE);
				
		props.port = prefs.getString(Constants.PREFERENCES_PORT, "");
		props.shareText = prefs.getString(Constants.PREFERENCES_SHARE_TEXT, "");
		props.shareTextWithTrack = prefs.getString(Constants.PREFERENCES_SHARE_TEXT_WITH_TRACK, "");
		props.url = prefs.getString(Constants.PREFERENCES_URL, "");
		props.freq = prefs.getString(Constants.PREFERENCES_FREQ, "");
		
		loadingView = findViewById(R.id.loader_view);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the drawable's dimensions are decoded; no bitmap is allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.share_bg, options);
		
		float ldW = options.outWidth;
		float ldH = options.outHeight;
		
		// The loader is sized at about 10/11 of share_bg's width and 6/11 of its height, so a 440
		// by 220 image gives roughly 400 by 120 after the int cast truncates.
		int w = (int)(ldW * 0.909090909f);
		int h = (int)(ldH * 0.545454545f);
		loadingView.getLayoutParams().width = w;
		loadingView.getLayoutParams().height = h;
		loadingView.setHeight(h);
		loadingView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		
		mDataCaptureListener = new Visualizer.OnDataCaptureListener() {
		
			@Override
			public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
				// Waveform bytes are unsigned 8-bit samples centred on 128, and both branches
				// compute 128 minus the unsigned value, so ampl runs from -127 to 128 and max-min
				// is the peak-to-peak swing. Samples 0x80, 0x40 and 0xC0 give 0, 64 and -64, so
				// the view gets 128.
				int min = Integer.MAX_VALUE;
				int max = Integer.MIN_VALUE;
				int ampl = 0;
				for (int i = 0; i < bytes.length; i++) {
					if (bytes[i] >= 0) ampl = 128-bytes[i];
					else ampl = -128-bytes[i];
					if (ampl > max) max = ampl;
					if (ampl < min) min = ampl;
				}
				amplitudeView.setValue(max-min);
			}
			
			@Override
			public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {	
				
			}
		};
		
		currentSongNameTextView = findViewById(R.id.current_song_textview);
		
		visualizerContainerLayout = findViewById(R.id.visualisercontainer_layout);
		volumeSeek = findViewById(R.id.volume_spin_view);
		
		volumeSeek.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				volumeSeek.addCurrentVolume(30);
			}
		});
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)volumeSeek.getLayoutParams();
		
		// The dial is made as wide as the shorter screen side so it fits in either orientation.
		int minV = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		
		lp.width = minV;
		
		options = new BitmapFactory.Options();
		options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        
		volumeSeek.setLayoutParams(lp);
		
		shareButton = findViewById(R.id.share_button);
		
		volumeSeek.setOnVolumeChangeListener(new OnVolumeChangeListener() {
			
			@Override
			public void onVolumeChanged(float volume) {
				// The angle becomes a volume index by dividing by the angle per step and rounding;
				// with a max angle of 300 and 15 steps, 100 degrees gives 100/20 = 5. The stream
				// volume is only set when the index changes, while the dial is redrawn on every
				// move.
				int v = Math.round(volume / (volumeSeek.getMaxAngle() / maxVolume));
				
				if (v != MainActivity.this.volume) {
					MainActivity.this.volume = v;
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.this.volume, 0);
				}
					
				volumeSeek.invalidate();
			}
		});
		
		volumeSeek.setOnRadioOnOffListener(new OnRadioOnOffListener() {
			
			@Override
			public void onRadioOn() {
				// A new stream is created only when no player exists or the current one is not
				// playing.
				if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
					playAudio();
				}
			}
			
			@Override
			public void onRadioOff() {
				// Turning off undoes what playAudio set up: the call listener, the player, title
				// polling with its text, and the Visualizer, which stays allocated but disabled.
				// Clearing isPlaying keeps onResume from restarting polling.
				unRegisterCallHandler();
				loadingView.setVisibility(View.GONE);
				if (mMediaPlayer != null) {
					mMediaPlayer.release();
					mMediaPlayer = null;
					if (amplitudeView != null) {
						amplitudeView.setValue(0);
					}
				}
				
				if (executor != null) {
					executor.shutdownNow();
					currentSongName = "";
					currentSongNameTextView.setText(R.string.def_music_txt);
					executor = null;
				}
				
				isPlaying = false;
				if (mVisualizer != null) {
					mVisualizer.setEnabled(false);
				}
			}
		});
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "Radio Jan");
				String shareText = props.shareText;
				
				// The track-aware text is used only when a title is known and is not "line input"
				// in any letter case; otherwise the plain text is shared. Its %1$s slot is
				// replaced literally, so the title "Song" turns "Now playing %1$s" into "Now
				// playing Song".
				if (!"".equals(MainActivity.this.currentSongName) && !"line input".equalsIgnoreCase(MainActivity.this.currentSongName)) {
					shareText = props.shareTextWithTrack.replace("%1$s", MainActivity.this.currentSongName);
				}
				
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(Intent.createChooser(intent, "Share Radio Jan"));
			}
		});
		
		mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

		maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		onStartVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		// The dial starts at 0, and onResume leaves it there on the first start because
		// isFirstStart is still true.
		volumeSeek.setValue(0);
		
        // The amplitude view is only built when RECORD_AUDIO is already granted, since the
        // Visualizer feeding it needs that permission; otherwise onPermissionsGranted builds it
        // later.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
        	initAmplitudeView();
        }
        
        
        TextView freqText = findViewById(R.id.freq_text);
        freqText.setText(props.freq);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Forwarded to EasyPermissions with this activity as its PermissionCallbacks.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
	
	private float getVolume() {
		// Inverse of the dial mapping: the current stream index times the angle per step, so index
		// 5 with 300 degrees over 15 steps puts the dial at 100.
		return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * (volumeSeek.getMaxAngle() / maxVolume);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (amplitudeView != null) {
			amplitudeView.stopDrawing();
		}

		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		
		if (mVisualizer != null) {
			mVisualizer.setEnabled(false);
		}
	}
	
	private void registerCallHandler() {
		
		phoneStateListener = new PhoneStateListener() {
			
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// Ringing or an answered call pauses playback. Going back to idle resumes it after
				// 500 ms, on a fresh single-thread executor rather than the UI thread, shut down
				// once that task has run.
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					stopMedia();
				} else if (state == TelephonyManager.CALL_STATE_IDLE) {
					ScheduledExecutorService resumer = Executors.newSingleThreadScheduledExecutor();
					resumer.schedule(new Runnable() {
						
						@Override
						public void run() {
							playMedia();
						}
					}, 500, TimeUnit.MILLISECONDS);
					resumer.shutdown();
				} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
					stopMedia();
				}
				
				super.onCallStateChanged(state, incomingNumber);
			}
		};
		
		// Without a telephony service no listener is attached, and playback is not paused for
		// calls.
		mgr = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		
		if (mgr != null) {
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}
	
	/**
	 * Pauses rather than releases the player, so playMedia can call start() on the same prepared
	 * stream.
	 */
	private void stopMedia() {
		loadingView.setVisibility(View.GONE);
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
		
		if (amplitudeView != null) {
			amplitudeView.stopDrawing();
		}

		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		
		if (mVisualizer != null) {
			mVisualizer.setEnabled(false);
		}
	}
	
	/**
	 * Expects mMediaPlayer to be the player that stopMedia paused; its only caller here runs it on
	 * the resumer's executor thread, not the UI thread.
	 */
	private void playMedia() {
		mMediaPlayer.start();

		if (amplitudeView != null) {
			amplitudeView.startDrawing();
		}
		
		
		// Title polling is restarted only if no loop is scheduled and the stream had been
		// prepared.
		if (executor == null && isPlaying) {
			startMusicNameCheck();
		}
		
		if (mVisualizer != null) {
			mVisualizer.setEnabled(true);
		}
	}
	
	private void unRegisterCallHandler() {
		if (mgr != null && phoneStateListener != null) {
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		
		// Nulled so a later unregister does nothing until playAudio registers a new listener.
		phoneStateListener = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (amplitudeView != null) {
			amplitudeView.startDrawing();
		}

		// Polling resumes only for a prepared stream and only if no loop is already scheduled.
		if (executor == null && isPlaying) {
			startMusicNameCheck();
		}
		
		if (mVisualizer != null) {
			mVisualizer.setEnabled(true);
		}
		
		// From the second resume on, the dial is synced to the stream volume, which may have
		// changed while the activity was hidden.
		if (!isFirstStart) {
			float vol = getVolume();
			volumeSeek.setValue(vol);
			volumeSeek.invalidate();
		}
		
		isFirstStart = false;
	}
	
	private boolean isNetworkConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Any active network counts as connected; its connected state is not checked.
		return connectivityManager.getActiveNetworkInfo() != null;
	}
	
	private void playAudio() {
		
		// With no network, the dial is put back to 0 instead of starting a player.
		if (!isNetworkConnected()) {
			Toast.makeText(this, "Please check your internet connection and try again.", Toast.LENGTH_SHORT).show();
			volumeSeek.setValue(0);
		} else {
			try {
				String streamUrl = props.url;

				// Preparation is asynchronous so the UI thread does not block on the stream, and
				// the loader shows until onPrepared.
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(streamUrl);
				mMediaPlayer.prepareAsync();
				loadingView.setVisibility(View.VISIBLE);
				
				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mMediaPlayer.start();
						isPlaying = true;
						startMusicNameCheck();
						if (EasyPermissions.hasPermissions(MainActivity.this, Manifest.permission.RECORD_AUDIO)) {
							initVisualizer();
							mVisualizer.setEnabled(true);
						}

						loadingView.setVisibility(View.GONE);
						// The call listener is attached only after the stream is prepared, so the
						// pause and resume it triggers act on a prepared player.
						registerCallHandler();
					}
				});
				
			} catch (Exception e) {
				Log.e(TAG, "error: " + e.getMessage(), e);
				// Back to off, so the next draw's onRadioOff releases the unprepared player.
				volumeSeek.setValue(0);
			}
		}
	}
	
	private void initAmplitudeView() {
		// The equalizer drawable's bounds set the view's aspect ratio: width is 60% of the shorter
		// screen side and height scales with it, so a 1080 px side and a 400 by 200 drawable give
		// 648 by 324.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.equilizer, options);
		int width = options.outWidth;
		int height = options.outHeight;
		int minV = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		int sW = (int)(minV * 0.6f);
		float scale = ((float)sW / width);
		int sH = (int)(scale * height);
		amplitudeView = new SoundAmplitudeView(getApplicationContext(), sW, sH);
		
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(sW, sH);
		amplitudeView.setLayoutParams(lp);
		
		visualizerContainerLayout.addView(amplitudeView);

		// The view is placed above the window and given a transparent surface, so only what it
		// draws shows over the layout.
		amplitudeView.setZOrderOnTop(true);
		amplitudeView.getHolder().setFormat(PixelFormat.TRANSPARENT);
	}
	
	private void initVisualizer() {
		
		// The Visualizer of an earlier stream was only disabled when the radio went off.
		if (mVisualizer != null) {
			mVisualizer.release();
		}
		// The new Visualizer is bound to the current player's audio session, so it only sees this
		// stream's output.
		mVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
		
		boolean wasEnabled = mVisualizer.getEnabled();
		
		// Capture size can only be changed while a Visualizer is disabled, so it is turned off,
		// set to the largest allowed size and restored to its prior state.
		mVisualizer.setEnabled(false);
		
		mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
		
		mVisualizer.setEnabled(wasEnabled);
		
		// Only waveform data is requested, at half the maximum capture rate; onPrepared enables
		// the Visualizer right after.
		mVisualizer.setDataCaptureListener(mDataCaptureListener, Visualizer.getMaxCaptureRate() / 2, true, false);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Puts the music volume back to what it was at launch, undoing changes made with the dial.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, onStartVolume, 0);
		unRegisterCallHandler();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		if (executor != null) {
			executor.shutdownNow();
		}
		
		if (mVisualizer != null) {
			mVisualizer.release();
		}
	}
	
	private void startMusicNameCheck() {
		//Create thread pool. 
		executor = Executors.newScheduledThreadPool(3);
		// The loop runs at once and then 10 seconds after each run ends; each run only starts a
		// thread. This overwrites the executor field, so callers null-check it first.
		executor.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				checkMusicName();
			}
		}, 0, 10, TimeUnit.SECONDS);
	}
	
	private void checkMusicName() {
		
		// A fresh IcyStreamMeta is built from the stream URL on every poll and the title is
		// fetched off the UI thread. The UI thread then stores it in currentSongName and shows it;
		// a failed fetch is printed and the old title is kept.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					metaDataReader = new IcyStreamMeta(new URL(props.url));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}

				try {
					final String title = metaDataReader.getTitle();

					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							currentSongName = title;
							currentSongNameTextView.setText(currentSongName);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN  || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			
			// Volume keys still reach super and change the stream volume; 100 ms later the dial
			// reads the new index back so it follows the hardware keys.
			volumeSeek.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					volumeSeek.setValue(getVolume());
					volumeSeek.invalidate();
				}
			}, 100);
		}
		
		// While playing, Back sends the task to the background instead of finishing, so onDestroy
		// does not stop the stream.
		if (keyCode == KeyEvent.KEYCODE_BACK && isPlaying) {
			moveTaskToBack(true);
		    return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// Reached once RECORD_AUDIO is granted: the amplitude view is built and the stream started
		// straight away.
		initAmplitudeView();
		playAudio();
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		//Remove amplitude view
		visualizerContainerLayout.removeAllViews();
	}
}
