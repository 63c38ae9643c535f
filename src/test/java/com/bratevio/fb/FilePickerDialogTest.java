/*
 * Runs the shared tests and the picker's own against FilePickerDialog, which searches the whole
 * tree under base and lists matching files flat, each with its folder. Extensions match without
 * regard to case. Hidden files, hidden folders and folders holding .nomedia are skipped. The scan
 * stores its folder count in the "dirCount" preference, and the next scan uses it as the progress
 * bar's maximum.
 */
package com.bratevio.fb;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilePickerDialogTest extends DialogTest {
	@Override
	FilePickerDialog create(boolean multi, String... types) {
		return new FilePickerDialog(app, multi, new FilePickerDialog.FileReturn() {
			public void fileSelected(Vector<File> files) { returned = files; }
		}, base, types);
	}

	@Override
	FilePickerDialog open(boolean multi, String... types) throws Exception {
		FilePickerDialog d = create(multi, types);
		d.show();
		Host.settle();
		return d;
	}

	@Test
	public void findsTypeInWholeTree() throws Exception {
		touch("a.mp3"); touch("B.MP3"); touch("notes.txt"); touch(".hidden.mp3");
		touch("sub/c.mp3"); touch("sub/deep/d.Mp3"); touch(".hid/e.mp3");
		touch("quiet/.nomedia"); touch("quiet/f.mp3");
		FilePickerDialog d = open(false, ".mp3");
		// .hidden.mp3, .hid/e.mp3 and quiet/f.mp3 are excluded. Base's own files come first, then
		// sub, then sub/deep.
		assertEquals(Arrays.asList(b + " | a.mp3", b + " | B.MP3", b + "/sub | c.mp3", b + "/sub/deep | d.Mp3"), Host.rows(d));
		assertEquals(R.drawable.uncheckedbox, Host.icon(d, 3));
		assertEquals(View.GONE, d.findViewById(R.id.filetype_spinner).getVisibility());
		ProgressBar bar = (ProgressBar) d.findViewById(R.id.findfilesprogressbar);
		assertEquals(View.GONE, bar.getVisibility());
		// On a first scan no count is stored and the hidden bar's maximum is 1.
		assertEquals(1, bar.getMax());
		// sub, sub/deep and quiet were scanned; the count is the next scan's maximum.
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("dirCount", 0));
		// A second open reads the stored 3 as its maximum.
		bar = (ProgressBar) open(false, ".mp3").findViewById(R.id.findfilesprogressbar);
		assertEquals(3, bar.getMax());
	}

	@Test
	public void spinnerRescansForChosenType() throws Exception {
		touch("a.mp3"); touch("sub/notes.txt");
		FilePickerDialog d = open(false, ".mp3", ".txt");
		Spinner spinner = (Spinner) d.findViewById(R.id.filetype_spinner);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals(Arrays.asList(b + " | a.mp3"), Host.rows(d));
		// Choosing the second type rescans the whole tree, so the only row is now the .txt file.
		spinner.setSelection(1);
		Host.settle();
		assertEquals(Arrays.asList(b + "/sub | notes.txt"), Host.rows(d));
	}

	@Test
	public void saysWhenNothingIsFound() throws Exception {
		touch("sub/notes.txt");
		FilePickerDialog d = open(false, ".mp3");
		// The placeholder row names the type without its dot.
		assertEquals(Arrays.asList("Nothing found in " + b + " | No files of type mp3"), Host.rows(d));
		assertEquals(R.drawable.dir2, Host.icon(d, 0));
		// Tapping the placeholder ticks nothing, so Select returns an empty Vector rather than
		// null.
		Host.click(d, 0);
		d.findViewById(R.id.fileselect_button).performClick();
		assertEquals(new Vector<File>(), returned);

		base = new File(base, "missing");
		d = open(false, ".mp3");
		// A base that does not exist gives a different message, split into parent path and name.
		assertEquals(Arrays.asList("Nothing Found/Invalid path: " + b + " | missing"), Host.rows(d));

		base = new File(b, "sub/notes.txt");
		// When base is a file, the message names that file as the folder searched.
		assertEquals(Arrays.asList("Nothing found in " + base + " | No files of type mp3"), Host.rows(open(false, ".mp3")));
	}
}
