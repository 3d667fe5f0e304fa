/*
 * Opens each launcher screen in turn against the stub server, waits until its list has items, and
 * prints the action-bar title and one line of text per row. Each row is rendered by creating and
 * binding a fresh view holder for its position outside the RecyclerView's layout, so rows that
 * would be off screen are read as well. The asserted counts are the number of rows the stub
 * content yields for each screen.
 */
package com.mivorio.dev137436.app239225;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The app's start, as its host runs it: the three launcher screens open against the stub server,
 * and each one's title and rows are printed (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @Test
    public void launcherScreensShowTheirContent() {
        assertEquals(5, show(Rss83047.class).size());
        assertEquals(3, show(Podcast7038.class).size());
        assertEquals(3, show(Radio84795.class).size());
    }

    /** Opens a screen, waits for its list and prints its title and rows. */
    private static List<String> show(Class<? extends AppCompatActivity> screen) {
        AppCompatActivity activity = Robolectric.buildActivity(screen).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The wait ends only once an adapter is set and reports at least one item.
        AppHost.await(screen.getSimpleName() + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        List<String> rows = rows(list);
        System.out.println("== " + activity.getSupportActionBar().getTitle());
        for (String row : rows) {
            System.out.println("   " + row);
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder is created for each position with that position's view type and bound
            // directly, without going through the RecyclerView.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            StringBuilder text = new StringBuilder();
            texts(holder.itemView, text);
            rows.add(text.toString());
        }
        return rows;
    }

    /**
     * This walk is depth-first, and a view that is not VISIBLE is skipped together with its
     * children. Non-empty TextViews are joined with " | ", so a title "A" followed by a visible
     * status "Downloaded" gives "A | Downloaded".
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
