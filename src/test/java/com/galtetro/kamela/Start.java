/*
 * Launches the launcher activity through Host and prints what the screen shows. It prints the
 * toolbar title, each list row's title, description and state, and the player panel's track,
 * times, play or pause button, and shuffle and repeat icons. Rows are bound straight through the
 * adapter, so their text does not depend on which rows the layout has placed. Any text view that
 * is not visible prints as an empty string.
 */
package com.galtetro.kamela;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): the host launches the launcher activity, runs it to resumed, and this
 * prints what the screen shows. Left out of the test suite; run with mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.start();
        Audio408566 activity = Host.launch(null);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        // Every row as the list binds it, also those below the screen's edge.
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder of the row's own view type is created and bound for each position, so
            // rows past the visible area get their text as well.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.row_title) + " | "
                    + text(row, R.id.row_description) + " | " + text(row, R.id.row_state));
        }
        System.out.println("Track: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total) + "  " + (shown(activity, R.id.play) ? "[play]" : "[pause]")
                + "  shuffle: " + icon(activity, R.id.indicator_shuffle) + "  repeat: " + icon(activity, R.id.indicator_repeat));
    }

    private static String text(Object parent, int id) {
        // The parent must be a row View or the activity; any other type fails the cast.
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((Audio408566) parent).findViewById(id);
        // INVISIBLE and GONE both give "", so a hidden field prints nothing instead of whatever
        // text it still holds.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private static boolean shown(Audio408566 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String icon(Audio408566 activity, int id) {
        ImageView view = (ImageView) activity.findViewById(id);
        // Robolectric's shadow records the resource id the drawable was inflated from, and its
        // entry name identifies which icon is set.
        return activity.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
