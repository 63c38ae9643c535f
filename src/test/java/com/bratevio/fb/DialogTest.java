/*
 * Holds the setup and the selection test that the browser and picker test classes share. Before
 * each test a fresh Activity is built and an empty "music" folder is made under a TemporaryFolder.
 * Subclasses supply create and open, whose callbacks store the chosen files in returned. The test
 * then checks single and multiple choice, cancel, and a tap made while the listing is still
 * filling.
 */
package com.bratevio.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

/** What both dialogs share: an Activity, a folder tree of the test's, and the choosing job. */
public abstract class DialogTest {
	/**
	 * The rule deletes the whole tree after each test, so every test starts from an empty base.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Activity app;
	File base;
	/**
	 * The path of base, used to build the expected "folder | name" rows.
	 */
	String b;
	/**
	 * Set only by the dialogs' callbacks; the test resets it to null to show that cancel never
	 * calls back.
	 */
	Vector<File> returned;

	@Before
	public void setUp() throws Exception {
		app = Robolectric.buildActivity(Activity.class).setup().get();
		base = tmp.newFolder("music");
		b = base.getPath();
	}

	/**
	 * Making the parents first lets nested paths such as "sub/deep/d.Mp3" be created in one call.
	 */
	File touch(String path) throws Exception {
		File f = new File(base, path);
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	/** Makes the dialog on base as an app does. */
	abstract Dialog create(boolean multi, String... types);

	/** Opens the dialog on base as an app does, and lets its scan finish. */
	abstract Dialog open(boolean multi, String... types) throws Exception;

	@Test
	public void selectReturnsChosenFilesInListOrder() throws Exception {
		File a = touch("a.mp3"), c = touch("c.mp3");
		touch("b.mp3");
		Dialog d = open(false, ".mp3");
		// Rows are a, b, c. In single-choice mode tapping row 2 unticks row 0, so only c is
		// returned.
		Host.click(d, 0);
		Host.click(d, 2);
		assertEquals(R.drawable.uncheckedbox, Host.icon(d, 0));
		assertEquals(R.drawable.checkedbox, Host.icon(d, 2));
		d.findViewById(R.id.fileselect_button).performClick();
		assertEquals(Arrays.asList(c), returned);
		assertFalse(d.isShowing());

		d = open(true, ".mp3");
		// Row 1 is tapped twice and ends unticked. The result is a then c, in list order rather
		// than tap order.
		Host.click(d, 2);
		Host.click(d, 0);
		Host.click(d, 1);
		Host.click(d, 1);
		d.findViewById(R.id.fileselect_button).performClick();
		assertEquals(Arrays.asList(a, c), returned);

		returned = null;
		d = open(true, ".mp3");
		Host.click(d, 0);
		d.findViewById(R.id.filecancel_button).performClick();
		assertNull(returned);
		assertFalse(d.isShowing());

		// A tap on a file while the folder is still being listed lets the listing finish.
		for (int i = 10; i < 90; i++) touch("x" + i + ".mp3");
		d = create(false, ".mp3");
		d.show();
		ListView list = (ListView) d.findViewById(R.id.filelist_view);
		// Runs main-looper tasks one at a time until the first rows arrive, so the tap lands while
		// the folder is still being listed.
		while (list.getAdapter().getCount() == 0) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(5);
		}
		Host.click(d, 0);
		// The 80 files x10 to x89 plus a, b and c give 83 rows.
		assertEquals(83, Host.rows(d).size());
	}
}
