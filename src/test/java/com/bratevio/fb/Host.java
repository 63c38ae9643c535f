/*
 * Stands in for Android's event loop so the dialog tests and the example can wait for scans and
 * read the list. settle alternates paused main-looper time with real sleeps until no scanner
 * thread remains alive. rows, icon and row build each row fresh from the list's adapter. click
 * performs the item click and then settles, since a tap may start a new scan.
 */
package com.bratevio.fb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the dialogs under Robolectric: runs the main looper while their
 * scanner threads work, and reads and clicks the rows of their list.
 */
public final class Host {

	/** Runs the main looper until no scanner thread is left and their last posts have run. */
	public static void settle() throws InterruptedException {
		do {
			// idleFor advances the looper clock 50 ms, running tasks posted by the scanner
			// threads; the sleep gives those threads real time to work.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		} while (scannerAlive());
		// One more pass runs any posts a thread made just before it ended.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static boolean scannerAlive() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Threads are matched by these exact names; any other name would let settle return
			// before the scan ends.
			if (t.isAlive() && (t.getName().equals("FileScaner") || t.getName().equals("DirScanner"))) return true;
		}
		return false;
	}

	/** The row's view as the dialog's list draws it. */
	public static View row(Dialog dialog, int position) {
		ListView list = (ListView) dialog.findViewById(R.id.filelist_view);
		// A null convertView makes the adapter build a new row, so reading never depends on the
		// ListView having laid out its children.
		return list.getAdapter().getView(position, null, list);
	}

	/** Each row's folder and name, as "folder | name". */
	public static List<String> rows(Dialog dialog) {
		ListView list = (ListView) dialog.findViewById(R.id.filelist_view);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(dialog, i);
			rows.add(((TextView) row.findViewById(R.id.itemmultifoldername)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.itemmultifilename)).getText());
		}
		return rows;
	}

	/** The drawable resource the row's box shows. */
	public static int icon(Dialog dialog, int position) {
		ImageView box = (ImageView) row(dialog, position).findViewById(R.id.itemmulticb);
		// Robolectric records the resource a drawable was loaded from, so it can be compared with
		// R.drawable ids.
		return shadowOf(box.getDrawable()).getCreatedFromResId();
	}

	/** Clicks the row as the user's tap does, then lets the dialog act on it. */
	public static void click(Dialog dialog, int position) throws InterruptedException {
		ListView list = (ListView) dialog.findViewById(R.id.filelist_view);
		// The position doubles as the row id, and the settle that follows lets any rescan caused
		// by the tap finish.
		list.performItemClick(row(dialog, position), position, position);
		settle();
	}
}
