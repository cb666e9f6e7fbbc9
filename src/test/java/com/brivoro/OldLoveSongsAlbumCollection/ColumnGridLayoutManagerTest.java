/*
 * Checks the span count ColumnGridLayoutManager picks. wideList attaches a RecyclerView one and a
 * half screens wide whose manager is built for 2 columns, then idles the main looper so layout
 * runs. On a large screen, half a screen per column gives 1.5 / 0.5 = 3 spans, and the test
 * expects 3 again after the list is detached and reattached. On a normal screen, the span count
 * stays at the 2 it was built with.
 */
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
    public void largeScreenPicksTheSpanCountFromTheWidthAndKeepsItWhenReattached() {
        RecyclerView list = wideList();
        assertEquals(3, spanCount(list));
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        ShadowLooper.idleMainLooper();
        assertEquals(3, spanCount(list));
    }

    @Test
    public void normalScreenKeepsTheSpanCount() {
        assertEquals(2, spanCount(wideList()));
    }

    private static int spanCount(RecyclerView list) {
        return ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    private static RecyclerView wideList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // Width is the screen width times 3 / 2, using integer division; height is a fixed 100.
        activity.setContentView(list, new ViewGroup.LayoutParams(DisplayUtils.getScreenWidth(activity) * 3 / 2, 100));
        ShadowLooper.idleMainLooper();
        return list;
    }
}
