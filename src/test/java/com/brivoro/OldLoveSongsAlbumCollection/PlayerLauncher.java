package com.brivoro.OldLoveSongsAlbumCollection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app here (the README's start command; not part of the test run): Robolectric launches
 * the player screen, runs the services that it starts, and prints the titles that the screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {

    @SuppressWarnings("unchecked")
    @Test
    public void start() throws Exception {
        Audioplayer_1615342788_093e83604a screen = Robolectric.buildActivity(Audioplayer_1615342788_093e83604a.class).setup().get();
        final RecyclerView list = screen.findViewById(R.id.playlist);
        TestSupport.await(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null) {
                Class<? extends Service> service = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                Robolectric.buildService(service, started).create().startCommand(0, 1);
            }
            return list.getChildCount() > 0;
        });
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i)).getText());
        }
    }
}
