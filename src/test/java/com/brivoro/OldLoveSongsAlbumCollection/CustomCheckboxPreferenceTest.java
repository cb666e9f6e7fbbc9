/*
 * Binds CustomCheckboxPreference the way a preference screen does. The context is themed with
 * PreferenceThemeOverlay, the preference's own layout is inflated, its widget layout is inflated
 * into android.R.id.widget_frame, and the view is wrapped in a PreferenceViewHolder. As inflated,
 * the title allows one line; after onBindViewHolder it allows more, and the checkbox shows the
 * checked state set before each bind.
 */
package com.brivoro.OldLoveSongsAlbumCollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bound as a preference screen binds it: its own layout, the checkbox in the widget frame. */
@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void titleWrapsAndCheckboxFollowsChecked() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A long title that a preference screen must show over several lines");
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(preference.getLayoutResource(), null);
        // The widget layout goes inside the widget frame, which is where the checkbox is then
        // found.
        inflater.inflate(preference.getWidgetLayoutResource(), (ViewGroup) view.findViewById(android.R.id.widget_frame));
        PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        CheckBox checkbox = (CheckBox) view.findViewById(android.R.id.checkbox);
        assertEquals(1, title.getMaxLines());

        preference.setChecked(true);
        // The checked state reaches the checkbox only through this bind, so setChecked alone is
        // not enough.
        preference.onBindViewHolder(holder);
        assertTrue(title.getMaxLines() > 1);
        assertTrue(checkbox.isChecked());

        preference.setChecked(false);
        preference.onBindViewHolder(holder);
        assertFalse(checkbox.isChecked());
    }
}
