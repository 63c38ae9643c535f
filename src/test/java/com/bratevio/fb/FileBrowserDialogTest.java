/*
 * Runs the shared tests and the browser's own against FileBrowserDialog, which lists one folder at
 * a time. Folders come first, then files of the selected type, each group in case-insensitive name
 * order. Hidden folders and folders holding .nomedia are left out; folders without matching files
 * stay listed. Tapping a folder opens it, and a parent row leads back up. Every check follows
 * open, or a click, so the scan has finished first.
 */
package com.bratevio.fb;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserDialogTest extends DialogTest {
	FileBrowserDialog create(boolean multi, String... types) {
		return new FileBrowserDialog(app, multi, new FileBrowserDialog.FileReturn() {
			public void fileSelected(Vector<File> files) { returned = files; }
		}, base, types);
	}

	@Override
	FileBrowserDialog open(boolean multi, String... types) throws Exception {
		FileBrowserDialog d = create(multi, types);
		d.show();
		Host.settle();
		return d;
	}

	/**
	 * The label naming the folder currently listed.
	 */
	String header(FileBrowserDialog d) {
		return ((TextView) d.findViewById(R.id.fp_currentfolder)).getText().toString();
	}

	@Test
	public void listsFoldersThenFilesOfType() throws Exception {
		touch("b.mp3"); touch("A.MP3"); touch("c.txt"); touch("Zeta/x.mp3"); touch("alpha/y.mp3");
		touch(".hidden/z.mp3"); touch("quiet/.nomedia");
		FileBrowserDialog d = open(false, ".mp3");
		// alpha precedes Zeta and A.MP3 precedes b.mp3, so case is ignored when sorting. quiet is
		// missing despite holding no type filter match issue, because of its .nomedia file.
		assertEquals(Arrays.asList(b + " | alpha", b + " | Zeta", b + " | A.MP3", b + " | b.mp3"), Host.rows(d));
		assertEquals(R.drawable.dir2, Host.icon(d, 1));
		assertEquals(R.drawable.uncheckedbox, Host.icon(d, 2));
		assertEquals(b, header(d));
		// With a single type the spinner stays hidden.
		assertEquals(View.GONE, d.findViewById(R.id.filetype_spinner).getVisibility());
	}

	@Test
	public void navigatesIntoFoldersAndBackUp() throws Exception {
		touch("a.mp3"); touch("sub/inner/x.mp3"); touch("sub/y.mp3");
		FileBrowserDialog d = open(false, ".mp3");
		// Row 0 is sub, because folders sort before a.mp3.
		Host.click(d, 0);
		// Inside a subfolder row 0 is the parent row, and its folder text is the folder it leads
		// to.
		assertEquals(Arrays.asList(b + " | .. Parent Folder", b + "/sub | inner", b + "/sub | y.mp3"), Host.rows(d));
		assertEquals(R.drawable.dir2, Host.icon(d, 0));
		assertEquals(b + "/sub", header(d));
		Host.click(d, 0);
		assertEquals(Arrays.asList(b + " | sub", b + " | a.mp3"), Host.rows(d));
		assertEquals(b, header(d));

		// The parent row names where "up" leads, below an undecodable name and below storage too.
		touch("50% off/z.mp3");
		d = open(false, ".mp3");
		// "50% off" sorts before "sub" because '5' precedes 's', so row 0 opens the folder with
		// the percent sign.
		Host.click(d, 0);
		assertEquals("I: .. Parent Folder | .. Parent Folder", Host.rows(d).get(0));
		// The callback is null and the dialog is built on "/". Setting mCurrF before show makes
		// the listing start at /mnt/sdcard, whose parent row names /mnt.
		d = new FileBrowserDialog(app, false, null, new File("/"), ".mp3");
		d.mCurrF = new File("/mnt/sdcard");
		d.show();
		Host.settle();
		assertEquals("/mnt | .. Parent Folder", Host.rows(d).get(0));
	}

	@Test
	public void listsEachFileOnceForEveryChosenType() throws Exception {
		touch("a.mp3"); touch("B.MP3"); touch("c.txt"); touch("sub/d.txt");
		// With two types the spinner shows and the first type is listed at first. sub stays listed
		// though it holds only a .txt file.
		FileBrowserDialog d = open(false, ".mp3", ".txt");
		Spinner spinner = (Spinner) d.findViewById(R.id.filetype_spinner);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals(Arrays.asList(b + " | sub", b + " | a.mp3", b + " | B.MP3"), Host.rows(d));
		// Choosing the second type relists the same folder for .txt.
		spinner.setSelection(1);
		Host.settle();
		assertEquals(Arrays.asList(b + " | sub", b + " | c.txt"), Host.rows(d));

		d = create(false, ".mp3");
		// A type added before show joins the one listing, so files of both types appear together.
		d.addFileType(".txt");
		d.show();
		Host.settle();
		assertEquals(Arrays.asList(b + " | sub", b + " | a.mp3", b + " | B.MP3", b + " | c.txt"), Host.rows(d));
	}

	@Test
	public void saysWhenAFolderHasNothingToList() throws Exception {
		FileBrowserDialog d = open(false, ".mp3");
		// An empty base gives one row naming base's parent and base itself, drawn with the folder
		// icon.
		assertEquals(Arrays.asList("Nothing found in " + base.getParent() + " | music"), Host.rows(d));
		assertEquals(R.drawable.dir2, Host.icon(d, 0));

		touch("only.mp3");
		assertEquals(Arrays.asList(b + " | only.mp3"), Host.rows(open(false, ".mp3")));

		touch("empty/notes.txt");
		d = open(false, ".mp3");
		assertEquals(Arrays.asList(b + " | empty", b + " | only.mp3"), Host.rows(d));
		Host.click(d, 0);
		// Inside a folder with no match, the parent row is followed by the "Nothing found" row for
		// that folder.
		assertEquals(Arrays.asList(b + " | .. Parent Folder", "Nothing found in " + b + " | empty"), Host.rows(d));
	}
}
