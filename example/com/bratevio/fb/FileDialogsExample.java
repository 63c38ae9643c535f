/*
 * Drives both dialogs against a real folder, with Robolectric supplying the Activity they need.
 * Each dialog is built in single-choice mode with a callback that prints what it returns.
 * pickFirstFile then shows it and waits for its scan through Host.settle. It prints the rows, taps
 * the earliest row naming an existing file and presses Select. The folder and the types come from
 * system properties.
 */
package com.bratevio.fb;

import android.app.Activity;
import android.app.Dialog;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's use of both dialogs, run under Robolectric as the Android host:
 * mvn -q -Pexample test -Dfolder=DIR -Dtypes=.mp3,.txt
 */
@RunWith(RobolectricTestRunner.class)
public class FileDialogsExample {

	@Test
	public void run() throws Exception {
		// Without -Dfolder the scan starts in the working directory.
		File folder = new File(System.getProperty("folder", "."));
		// The split does not trim, so ".mp3, .txt" yields " .txt" with a leading space.
		String[] types = System.getProperty("types", ".mp3").split(",");
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();

		FilePickerDialog picker = new FilePickerDialog(app, false, new FilePickerDialog.FileReturn() {
			public void fileSelected(Vector<File> files) { System.out.println("FilePickerDialog returned " + files); }
		}, folder, types);
		pickFirstFile("FilePickerDialog", picker);

		FileBrowserDialog browser = new FileBrowserDialog(app, false, new FileBrowserDialog.FileReturn() {
			public void fileSelected(Vector<File> files) { System.out.println("FileBrowserDialog returned " + files); }
		}, folder, types);
		pickFirstFile("FileBrowserDialog", browser);
	}

	/** Shows the dialog, prints its rows, taps the first file row and presses Select. */
	static void pickFirstFile(String name, Dialog dialog) throws Exception {
		dialog.show();
		Host.settle();
		List<String> rows = Host.rows(dialog);
		System.out.println(name + " lists " + rows.size() + " rows:");
		int first = -1;
		for (int i = 0; i < rows.size(); i++) {
			System.out.println("  " + rows.get(i));
			// Host.rows joins folder and name with " | ", so a limit of 2 splits at the first
			// separator into those two parts.
			String[] row = rows.get(i).split(" \\| ", 2);
			// Folder rows, parent rows and "Nothing found" rows are not files, so only a file row
			// qualifies, and first < 0 keeps the earliest one.
			if (first < 0 && new File(row[0], row[1]).isFile()) first = i;
		}
		// If no file row exists, Select is pressed with nothing ticked.
		if (first >= 0) Host.click(dialog, first);
		dialog.findViewById(R.id.fileselect_button).performClick();
	}
}
