/*
 * Robolectric tests of FileListAdapter built on two names and two sizes. They check what a row
 * shows, that a row's Load button passes its position to the callback, and that setSizes and
 * clearTimes change the row count.
 */
package com.solnolio.scaseeder;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.solnolio.scaseeder.adapter.FileListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileListAdapterTest {
    final List<Integer> loaded = new ArrayList<>();
    /**
     * The callback appends each position it receives to loaded, so a test can check which rows
     * were loaded and in what order.
     */
    final FileListAdapter adapter = new FileListAdapter(RuntimeEnvironment.getApplication(),
            new ArrayList<>(Arrays.asList("a", "b")), new ArrayList<>(Arrays.asList(512, 1024)), loaded::add);

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowNumberedFilesWithSizesAndLoadCallsBackWithThePosition() {
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(1, null, null);
        // The row shows file2 rather than the name b that was passed in.
        assertEquals("file2", text(row, R.id.txtName));
        assertEquals("1024bytes", text(row, R.id.txtSize));
        row.findViewById(R.id.btnLoad).performClick();
        assertEquals(Arrays.asList(1), loaded);
    }

    @Test
    public void setSizesReplacesRowsAndClearTimesEmptiesThem() {
        // With one size and two names the count drops to 1, so the row count follows the sizes
        // list.
        adapter.setSizes(new ArrayList<>(Arrays.asList(7)));
        assertEquals(1, adapter.getCount());
        assertEquals("7bytes", text(adapter.getView(0, null, null), R.id.txtSize));
        adapter.clearTimes();
        assertEquals(0, adapter.getCount());
    }
}
