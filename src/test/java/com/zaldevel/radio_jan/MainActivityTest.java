package com.zaldevel.radio_jan;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainScreenShowsStoredFrequencyDefaultTitleAndSizedWidgets() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("radioJanPrefs", Context.MODE_PRIVATE).edit().putString("radioJanFreq", "101.5 FM").commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("101.5 FM", ((TextView) activity.findViewById(R.id.freq_text)).getText().toString());
        assertEquals(app.getString(R.string.def_music_txt), ((TextView) activity.findViewById(R.id.current_song_textview)).getText().toString());
        int shorterSide = Math.min(app.getResources().getDisplayMetrics().widthPixels, app.getResources().getDisplayMetrics().heightPixels);
        assertEquals(shorterSide, activity.findViewById(R.id.volume_spin_view).getLayoutParams().width);
        // share_bg is 150x50: the loader gets 10/11 of its width and 6/11 of its height.
        assertEquals(136, activity.findViewById(R.id.loader_view).getLayoutParams().width);
        assertEquals(27, activity.findViewById(R.id.loader_view).getLayoutParams().height);
    }
}
