/*
 * Shows a dialog that browses folders starting from a base folder. It lists subfolders and files
 * whose lower-cased names end in a chosen type, and hands the files the user ticks to a FileReturn
 * callback. show builds the views, and each folder change or spinner choice starts a new
 * DirScanner thread for the current folder. The scanner never changes the list itself: it posts
 * each change to the ListView, so foundFiles is changed only on the UI thread, in posting order,
 * and each change re-sorts it and refreshes LALAdapter. A cancel flag stops a superseded scan from
 * posting more entries.
 */
package com.bratevio.fb;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

public class FileBrowserDialog extends Dialog implements AdapterView.OnItemSelectedListener {
	
	Context mContext;
	DirScanner mDirScanner;
	LALAdapter mLAL;
	ListView mLV;
	/**
	 * The folder being listed; the scanner thread reads it, so it is changed only after the
	 * running scan is cancelled.
	 */
	File mCurrF = null;
	/**
	 * Top of browsing: no parent entry is added here, so the user can't go above it.
	 */
	File mBaseF = null;
	boolean multiS = false;
	private FileReturn mFileReturn;
	/**
	 * Name suffixes the scanner matches, each stored without its first character.
	 */
	private Vector<String> mFileTypes;
	/**
	 * The rows of the list, where an index is the ListView position; changed only inside runnables
	 * posted to the UI thread.
	 */
	Vector<DataHolder> foundFiles = new Vector<DataHolder>();
	private TextView mTVcf;
	ProgressBar mffPB;
	Dialog mDialog;
	Spinner mSpinner;
	/**
	 * Spinner entries; each keeps a leading character that is dropped before matching.
	 */
	String[] array_spinner;

	public interface FileReturn {
		void fileSelected(Vector<File> file);
	}

	public FileBrowserDialog(Context context, boolean multi, FileReturn TFileReturn, File baseF, String fileType) {
		super(context);
		String[] TypeArray = new String[1];
		TypeArray[0]=fileType;
		mContext = context;
		multiS = multi;
		mFileReturn = TFileReturn;
		mBaseF = baseF;
		mCurrF = baseF;
		array_spinner = TypeArray;
		mFileTypes = new Vector<String>();
	}

	public FileBrowserDialog(Context context, boolean multi, FileReturn TFileReturn, File baseF, String[] typeA) {
		super(context);
		mContext = context;
		multiS = multi;
		mFileReturn = TFileReturn;
		mBaseF = baseF;
		mCurrF = baseF;
		array_spinner = typeA;
		mFileTypes = new Vector<String>();
	}

	/**
	 * Starts at external storage, or at the file system root when the device model contains
	 * "MB860" or the manufacturer name contains "acer" in any case.
	 */
	public FileBrowserDialog(Context context, boolean multi, FileReturn TFileReturn, String fileType) {
		super(context);
		String[] TypeArray = new String[1];
		TypeArray[0]=fileType;
		File baseF = Environment.getExternalStorageDirectory();
		if (Build.MODEL.contains("MB860")) {
			baseF = new File("/");
		}
		if (Build.MANUFACTURER.toLowerCase().contains("acer")) {
			baseF = new File("/");
		}
		mContext = context;
		multiS = multi;
		mFileReturn = TFileReturn;
		mBaseF = baseF;
		mCurrF = baseF;
		array_spinner = TypeArray;
		mFileTypes = new Vector<String>();
	}

	public FileBrowserDialog(Context context, boolean multi, FileReturn TFileReturn, String[] typeA) {
		super(context);
		File baseF = Environment.getExternalStorageDirectory();
		if (Build.MODEL.contains("MB860")) {
			baseF = new File("/");
		}
		if (Build.MANUFACTURER.toLowerCase().contains("acer")) {
			baseF = new File("/");
		}
		mContext = context;
		multiS = multi;
		mFileReturn = TFileReturn;
		mBaseF = baseF;
		mCurrF = baseF;
		array_spinner = typeA;
		mFileTypes = new Vector<String>();
	}

	public void addFileType(String fileType) {
		// This drops the first character, e.g. ".mp3" becomes "mp3", which is matched with
		// endsWith against lower-cased names. A type added here stays; the spinner's choice
		// replaces its earlier one.
		mFileTypes.add(fileType.substring(1));
	}

	@Override
	public void show() {
		// The content view, listeners and adapter are rebuilt before every show, and a scan is
		// started.
		updateFilePickerDialog();
		super.show();
	}

	public void updateFilePickerDialog() {
		
		this.setContentView(R.layout.filepicker);
		this.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		mDialog = this;
		
		if(multiS) {
			this.setTitle("Select files:");
		} else {
			this.setTitle("Select a File: ");
		}

		mTVcf = (TextView) this.findViewById(R.id.fp_currentfolder);
		
		final String tFolder = mCurrF.getPath();
		mTVcf.post(new Runnable() {
			public void run() {
				mTVcf.setText(tFolder);
			}
		});

		mLV = (ListView) this.findViewById(R.id.filelist_view);
		
		mLV.setClickable(true);

		// Seeds the first spinner type so the first scan has a suffix to match before the spinner
		// reports its selection.
		mFileTypes.add(array_spinner[0].substring(1));

		mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				
				// Opening a folder stops the running scan so it posts no more entries for the old
				// folder; selecting a file lets it finish.
				if (mDirScanner != null && !foundFiles.get(position).mfile.isFile()) {
					mDirScanner.cancel();
				}
		        
				// The parent entry doesn't exist on disk, so it must be tested before isDirectory.
				// For current folder /mnt/sdcard/Music, the entry is /mnt/sdcard/Music/.. Parent
				// Folder, and two getParentFile calls give /mnt/sdcard.
				if (foundFiles.get(position).mfile.getName().equals(".. Parent Folder")) {
					mCurrF = foundFiles.get(position).mfile.getParentFile().getParentFile();
					mDirScanner = new DirScanner();
				} else if (foundFiles.get(position).mfile.isDirectory()) {
					mCurrF = foundFiles.get(position).mfile;
					mDirScanner = new DirScanner();
				} else if (foundFiles.get(position).mfile.isFile()) {
					// In single mode every other tick is cleared first; in multi mode the clicked
					// row just flips.
					mLV.post(new Runnable() {
						public void run() {
							if(multiS==false) {
								for(int i=0; i<foundFiles.size(); i++) {
									foundFiles.get(i).selected=false;
								}
								foundFiles.get(position).selected=true;
							} else {
								if (foundFiles.get(position).selected) {
									foundFiles.get(position).selected=false;
								} else {
									foundFiles.get(position).selected=true;
								}
							}
							// Selection has no part in the order, so sorting here keeps rows where
							// they were.
							Collections.sort(foundFiles);
							mLAL.notifyDataSetChanged();
						}
					});
				}
				
		        // Runs for every click, including a file or the "Nothing found" row, which matches
		        // no branch above.
		        final String tFolder = mCurrF.getPath();
		        mTVcf.post(new Runnable() {
					public void run() {
						mTVcf.setText(tFolder);
					}
				});
			}
		});

		mLAL = new LALAdapter(mContext);

		mLV.setAdapter(mLAL);
		
		mSpinner = (Spinner) this.findViewById(R.id.filetype_spinner);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_spinner_item, array_spinner);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mSpinner.setAdapter(adapter);
		mSpinner.setOnItemSelectedListener(this);
		
		// With one type there is nothing to choose, so the spinner is hidden.
		if (array_spinner.length <= 1)
			mSpinner.setVisibility(Spinner.GONE);

		Button tButton = (Button) this.findViewById(R.id.fileselect_button);
		tButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Collects ticked files in list order; the callback may get an empty vector.
				Vector<File> retVect = new Vector<File>();
				for(int i=0; i<foundFiles.size(); i++) {
					if (foundFiles.get(i).selected) {
						retVect.add(foundFiles.get(i).mfile);
					}
				}
				mFileReturn.fileSelected(retVect);
				mDialog.dismiss();
			}
		});
		
		// Closes without calling the callback.
		Button cButton = (Button) this.findViewById(R.id.filecancel_button);
		cButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		mffPB = (ProgressBar) this.findViewById(R.id.findfilesprogressbar);
		// Nothing here makes the progress bar visible again.
		mffPB.setVisibility(ProgressBar.GONE);
		mDirScanner = new DirScanner();
	}

	/**
	 * Creating one is enough to run it, since the constructor starts the thread. cancel only sets
	 * a flag, which run checks before clearing, before each entry and before the empty check.
	 */
	class DirScanner extends Thread {
		boolean cancel = false;

		DirScanner() {
			setName("DirScanner");
			start();
		}

		public void cancel() {
			cancel = true;
		}

		public void run() {
			try {
				// Posts from one thread run in order, so the clear posted below runs before any of
				// this scan's adds; adds a cancelled scan posted earlier are wiped by it.
				sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if (!cancel) {
				mLV.post(new Runnable() {
					public void run() {
						foundFiles.removeAllElements();
						Collections.sort(foundFiles);
						mLAL.notifyDataSetChanged();
					}
				});
				if (!mCurrF.equals(mBaseF)) { // if it's not mBaseF, we need to
												// add the move up folder
												// option
					mLV.post(new Runnable() {
						public void run() {
							// Named as a child of the current folder, so its parent is the current
							// folder and getView can cut one level from it.
							foundFiles.add(new DataHolder(new File(mCurrF.getPath() + "/.. Parent Folder")));
					        Collections.sort(foundFiles);
							mLAL.notifyDataSetChanged();
						}
					});
				}
			}

			// listFiles gives null for an unreadable or vanished folder; the scan then goes
			// straight to the empty check.
			File[] files = mCurrF.listFiles();	
			if (files != null) {
				for (int i = 0; i < files.length; i++) { 
					if(!cancel) {
						if (files[i].isDirectory() && files[i].canRead()) {
							File dotNoMedia = new File(files[i].getPath()+"/.nomedia");
							// Readable folders are listed unless their name starts with "." or
							// they hold a .nomedia file.
							if (!dotNoMedia.exists() && !files[i].getName().startsWith(".")) {
								final File file = files[i];
								mLV.post(new Runnable() {
									public void run() {
										foundFiles.add(new DataHolder(file));
								        Collections.sort(foundFiles);
										mLAL.notifyDataSetChanged();
									}
								});
							}
						} else if (files[i].isFile() && files[i].canRead()) {
									// Matching is on the suffix alone: with type "mp3", "Song.MP3"
									// lowercases to "song.mp3" and matches, and so would "foomp3".
									Iterator<String> itr = mFileTypes.iterator();
									
									while(itr.hasNext()) {
										String type = itr.next();
										if (files[i].getName().toLowerCase().endsWith(type)) {
											final File file = files[i];
											mLV.post(new Runnable() {
												public void run() {
													foundFiles.add(new DataHolder(file));
											        Collections.sort(foundFiles);
													mLAL.notifyDataSetChanged();
												}
											});
											try {
												sleep(10);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											// A file is one row, however many types it matches.
											break;
										}
									}
						}
					}
				}
			}
			try {
				sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Nothing was listed beyond the parent entry, which the base folder doesn't have. This is
			// read off the UI thread, after the pause above.
			if (!cancel && foundFiles.size() <= (mCurrF.equals(mBaseF) ? 0 : 1)) {
				mLV.post(new Runnable() {
					public void run() {
						// For /mnt/sdcard/Music this File has name "Music" and parent "Nothing
						// found in /mnt/sdcard", which is what the row shows and what getView's
						// icon test looks for.
						foundFiles.add(new DataHolder(new File("Nothing found in " + mCurrF)));
				        Collections.sort(foundFiles);
						mLAL.notifyDataSetChanged();
					}
				});
			}
		}
	}

	class DataHolder implements Comparable<DataHolder> {
		File mfile;
		boolean selected = false;

		public DataHolder(File file) {
			mfile = file;
		}

        public DataHolder() {
        	
        }

		/**
		 * Orders the parent entry first, then folders before files, each group by name ignoring
		 * case. Each call asks the file system whether entries are directories.
		 */
		public int compareTo(DataHolder another) {
			if (mfile.getName().equals(".. Parent Folder")) { 
				return -1;
			} else if (another.mfile.getName().equals(".. Parent Folder")) {
				return 1;
			}
			
			// Both are Dirs so Compare
			if (mfile.isDirectory() && another.mfile.isDirectory()) {
				return mfile.getName().compareToIgnoreCase(another.mfile.getName());
			} else if (mfile.isDirectory() && !another.mfile.isDirectory()) { 
				return -1;
			} else if (!mfile.isDirectory() && another.mfile.isDirectory()) { 
				return 1;
			} else {
				return mfile.getName().compareToIgnoreCase(another.mfile.getName());
			} 
		}
	}

	private class LALAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		/**
		 * Constructor
		 * 
		 * @param context
		 *            The Context
		 */
		public LALAdapter(Context context) {
			// Cache the Layout Inflater
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Row count follows foundFiles directly, so the list stays in step after each
		 * notifyDataSetChanged.
		 */
		public synchronized int getCount() {
			return foundFiles.size();
		}

		/**
		 * Returns a new empty holder, not the entry at the position
		 * 
		 * @param position
		 *            The position in the List
		 * @return An empty DataHolder
		 */
		public synchronized Object getItem(int position) {
			return new DataHolder();
		}

		/**
		 * Get the List Item ID, here its just the position
		 * 
		 * @param position
		 *            The position in the List
		 * @return Return the List Index
		 */
		public synchronized long getItemId(int position) {
			return position;
		}

		public synchronized View getView(int position, View convertView,
				ViewGroup parent) {

			String folderName;
			String fileName;
			// A fresh row view is inflated on every call; convertView is not reused.
			View view = mInflater.inflate(R.layout.filepickeritemmulti, null);

			try {
				// URL-decoding turns "+" into a space and %xx into characters; a "%" not followed
				// by two hex digits throws IllegalArgumentException, and the row falls back to "I:
				// " plus the name.
				folderName = URLDecoder.decode(foundFiles.get(position).mfile.getParent(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				folderName = "U: " + foundFiles.get(position).mfile.getName();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				folderName = "I: " + foundFiles.get(position).mfile.getName();
			}

			// The parent entry's folder is the current folder, so one level is cut to show where
			// "up" leads; a fallback name above has no "/" and is kept.
			if(foundFiles.get(position).mfile.getName().equals(".. Parent Folder") && folderName.lastIndexOf("/") >= 0) {
				folderName = folderName.substring(0,folderName.lastIndexOf("/"));
			}
			// Hides the storage mount prefix: the parent entry of /mnt/sdcard/Music is cut to
			// /mnt/sdcard, stripped to "", and shown as "/".
			if(folderName.startsWith("/mnt/sdcard")) {
				folderName = folderName.substring("/mnt/sdcard".length());
			}
			if(folderName.length()==0) {
				folderName = "/";
			}

			TextView tempText = (TextView) view.findViewById(R.id.itemmultifoldername);
			tempText.setText(folderName);

			tempText = (TextView) view.findViewById(R.id.itemmultifilename);
			
			try {
				fileName = URLDecoder.decode(foundFiles.get(position).mfile.getName(), "UTF-8");
				tempText.setText(fileName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				tempText.setText("U: " + foundFiles.get(position).mfile.getName());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				tempText.setText("I: " + foundFiles.get(position).mfile.getName());
			}

			ImageView itemCB = (ImageView) view.findViewById(R.id.itemmulticb);
			
			// The tick shows selection; for folder, parent and "Nothing found" rows the next step
			// replaces it with the folder icon.
			if(foundFiles.get(position).selected) {
				itemCB.setImageResource(R.drawable.checkedbox);
			} else {
				itemCB.setImageResource(R.drawable.uncheckedbox);
			}

			if(foundFiles.get(position).mfile.isDirectory() || 
			   foundFiles.get(position).mfile.getName().equals(".. Parent Folder") ||
			   foundFiles.get(position).mfile.getParent().startsWith("Nothing found in")) {
				itemCB.setImageResource(R.drawable.dir2);
			}
			
			return view;
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		if (mDirScanner != null) {
	        mDirScanner.cancel();
	    }
		// The spinner also reports its first selection, so the scan started by
		// updateFilePickerDialog is cancelled and restarted here. The chosen type replaces the
		// spinner's earlier one.
		for (String type : array_spinner) mFileTypes.remove(type.substring(1));
		// For example, with spinner entries ".mp3" and ".ogg", choosing the second leaves "ogg" in
		// place of "mp3", and the new scan lists only those files.
		mFileTypes.add(array_spinner[pos].substring(1));
		mDirScanner = new DirScanner();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
}
