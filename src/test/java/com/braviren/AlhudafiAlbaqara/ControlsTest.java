/*
 * Checks two controls inside real view trees. ColumnGridLayoutManager, asked for 3 columns,
 * reports 5 on a landscape 1280x720 screen and keeps 3 in portrait, whether it is set before or
 * after the first layout and after being attached again. CustomCheckboxPreference, when bound,
 * lets its title wrap to any number of lines even though both the preference and the view ask for
 * a single line.
 */
package com.braviren.AlhudafiAlbaqara;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The two controls, in views that Android lays out.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Reads the span count the grid layout manager currently holds.
     */
    private static int spanCount(RecyclerView recyclerView) {
        return ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    /**
     * Shows a RecyclerView whose grid of 3 is attached before its first layout.
     */
    private static RecyclerView showGrid(Activity activity) {
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        activity.setContentView(recyclerView);
        // Runs the layout pass, so the RecyclerView has its width and the manager its final span
        // count.
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public void gridInLandscapeFitsColumnsToThePortraitWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView beforeLayout = showGrid(activity);
        assertEquals(1280, beforeLayout.getWidth());
        assertEquals(5, spanCount(beforeLayout));

        RecyclerView laidOut = new RecyclerView(activity);
        activity.setContentView(laidOut);
        shadowOf(Looper.getMainLooper()).idle();
        laidOut.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        assertEquals(5, spanCount(laidOut));

        // Attached again, the grid starts from its own 3 columns, not from the 5 computed.
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(laidOut);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, spanCount(laidOut));
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp-port-mdpi")
    public void gridInPortraitKeepsItsCount() {
        RecyclerView recyclerView = showGrid(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(3, spanCount(recyclerView));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line");
        preference.setSingleLineTitle(true);
        FrameLayout itemView = new FrameLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        itemView.addView(title);

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(itemView));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
