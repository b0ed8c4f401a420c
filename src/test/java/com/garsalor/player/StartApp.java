/*
 * Runs the library screen against a real folder of files and prints its list as an indented tree.
 * The test polls the adapter until the scan ends. print() then binds a fresh view holder for each
 * row and prints what that holder shows. For a folder row, it opens the folder with open(i),
 * recurses, and goes back with onBackPressed. The loop relies on back restoring the parent's rows,
 * so that index i still refers to the same list.
 */
package com.garsalor.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start (README): the host's part only. Points the device storage at the folder given as
 * -Dmedia, launches the library, lets its scan finish and prints each row as the screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Uses the media system property if set and the current directory otherwise.
        ShadowEnvironment.setExternalStorageDirectory(new File(System.getProperty("media", ".")).getAbsoluteFile().toPath());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sleeping lets background work advance, and idle() runs its main-thread callbacks. The
        // wait has no timeout.
        while (!main.adapter.isAllItemsEnabled()) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(main, "");
    }

    private static void print(MainActivity main, String indent) {
        for (int i = 0; i < main.rows.size(); i++) {
            ListAdapter.ViewHolder row = main.adapter.onCreateViewHolder(main.rList, 0);
            main.adapter.onBindViewHolder(row, i);
            boolean isNew = row.lNewMedias.getVisibility() == View.VISIBLE || row.lNewFolders.getVisibility() == View.VISIBLE;
            // Prints name and dimensions, then the duration only when it is visible, then NEW when
            // either "new" marker is visible.
            System.out.println(indent + row.tName.getText() + " | " + row.tDimensions.getText()
                    + (row.tDuration.getVisibility() == View.VISIBLE ? " | " + row.tDuration.getText() : "") + (isNew ? " | NEW" : ""));
            if (main.rows.get(i).isFolder()) {
                main.open(i);
                print(main, indent + "    ");
                main.onBackPressed();
            }
        }
    }
}
