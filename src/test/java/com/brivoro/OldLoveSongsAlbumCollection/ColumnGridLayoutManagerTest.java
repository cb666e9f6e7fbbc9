package com.brivoro.OldLoveSongsAlbumCollection;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The span count of a list 1.5 screens wide, made with 2 columns (a reference of half a screen). */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    @Config(qualifiers = "large")
    public void largeScreenPicksTheSpanCountFromTheWidth() {
        assertEquals(3, spanCountOfWideList());
    }

    @Test
    public void normalScreenKeepsTheSpanCount() {
        assertEquals(2, spanCountOfWideList());
    }

    private static int spanCountOfWideList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        activity.setContentView(list, new ViewGroup.LayoutParams(DisplayUtils.getScreenWidth(activity) * 3 / 2, 100));
        ShadowLooper.idleMainLooper();
        return manager.getSpanCount();
    }
}
