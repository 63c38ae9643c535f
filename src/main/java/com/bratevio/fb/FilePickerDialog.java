/*
 * Shows a full-screen dialog that searches a base folder for files whose names end with a chosen
 * type, lists them and hands the chosen ones back to the caller. Each constructor passes into
 * updateFilePickerDialog, which wires the views and starts a FileScaner thread; a spinner change
 * cancels the running scanner and starts a new one. Every change to foundFiles is posted to the
 * list view, so the adapter and click handlers work with it on the UI thread while scanner threads
 * only queue work. The Select button passes the selected entries to FileReturn and closes the
 * dialog.
 */
package com.bratevio.fb;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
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
import java.util.Vector;

/**
 * The dialog is its own spinner listener, so picking another type restarts the search.
 */
public class FilePickerDialog extends Dialog implements AdapterView.OnItemSelectedListener
{	
	ListView mLV;
	ProgressBar mffPB;
	Spinner mSpinner;
	
	LALAdapter mLAL;
	FileScaner mFileScaner;
	DirScanner mDirScanner;
	/**
	 * Directory count saved by the last finished scan, used as the progress bar's maximum; 1 is
	 * also the default when none is saved.
	 */
	int oldDirCount = 1;
	
    String[] array_spinner;
	/**
	 * Replaced by the chosen base path in updateFilePickerDialog, so this default only holds until
	 * construction finishes.
	 */
	String mBase = Environment.getExternalStorageDirectory().getAbsolutePath();
	private String mFileType;
	/**
	 * Rows shown by the list, kept in DataHolder.compareTo order by sorting after every posted
	 * change.
	 */
	Vector<DataHolder> foundFiles = new Vector<DataHolder>();
	File mBaseF;
	File mCurrF;
	
	private FileReturn mFileReturn = null;
	
	Context mContext;
	Dialog mDialog;
	/**
	 * True lets several rows be checked; false keeps at most one checked.
	 */
	boolean multiS;
	
	public FilePickerDialog(Context context, boolean multiSelect, FileReturn cFileReturn, File tBase, String fileType)
	{
		super(context);
		String[] t = {fileType};
		updateFilePickerDialog(context, multiSelect, cFileReturn, tBase, t);
	}
	
	public FilePickerDialog(Context context, boolean multiSelect, FileReturn cFileReturn, File tBase, String[] fileTypes)
	{
		super(context);
		updateFilePickerDialog(context, multiSelect, cFileReturn, tBase, fileTypes);
	}
	
	/**
	 * With no base given, the search starts at external storage, or at the root on devices whose
	 * model string contains "MB860".
	 */
	public FilePickerDialog(Context context, boolean multiSelect, FileReturn cFileReturn, String fileType)
	{
		super(context);
		String[] t = {fileType};
		File tBase = Environment.getExternalStorageDirectory();
    	if (Build.MODEL.contains("MB860")) tBase = new File("/");
		updateFilePickerDialog(context, multiSelect, cFileReturn, tBase, t);
	}
	
	public FilePickerDialog(Context context, boolean multiSelect, FileReturn cFileReturn, String[] fileTypes)
	{
		super(context);
		File tBase = Environment.getExternalStorageDirectory();
    	if (Build.MODEL.contains("MB860")) tBase = new File("/");
		updateFilePickerDialog(context, multiSelect, cFileReturn, tBase, fileTypes);
	}
	
	/**
	 * Needs at least one entry in fileTypes, since the first becomes the starting filter, and a
	 * non-null cFileReturn, since Select calls it without a check.
	 */
	public void updateFilePickerDialog(Context context, boolean multiSelect, FileReturn cFileReturn, File tBase, String[] fileTypes)
	{
		setContentView(R.layout.filepicker);
		getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		mContext = context;
	    mDialog = this;
	    
	    mFileReturn = cFileReturn;
	    array_spinner = fileTypes;
	    mBase = tBase.getPath();
	    mBaseF = new File(mBase);
	    mCurrF = new File(mBase);
	    multiS = multiSelect;
		
		if (multiS) setTitle("Select files");
	    else setTitle("Select a file");
		
		mLV = (ListView) findViewById(R.id.filelist_view);
		mLV.setClickable(true);
		// The first character is dropped and the rest is matched with endsWith against lower-cased
		// names; ".mp3" keeps "mp3", which matches "Song.MP3", while a type with upper-case
		// letters can never match.
		mFileType = array_spinner[0].substring(1);
		
		mLV.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> p, View v, int position, long id) {
				// The row toggle runs on the UI thread, like every scanner change to foundFiles.
				// The adapter draws foundFiles in its current order, so the clicked position
				// indexes it directly. Only file rows can be selected, not a placeholder.
				mLV.post(new Runnable(){
    				public void run(){
    					if (!foundFiles.get(position).mfile.isFile()) return;
    					if (!multiS)
    					{
    						// Single-select mode clears every row first, so only the clicked row
    						// ends up checked.
    						for (int i = 0; i < foundFiles.size(); i++)
        					{
        						foundFiles.get(i).selected = false;
        					}
            				foundFiles.get(position).selected = true;
    					}
    					else
    					{
    						if (foundFiles.get(position).selected) foundFiles.get(position).selected = false;
        					else foundFiles.get(position).selected = true;
    					}
            			// Sorting ignores the selected flag, so the clicked row keeps its place.
            			Collections.sort(foundFiles);
            			mLAL.notifyDataSetChanged();
    				}
    			});
			}
		});
		
		mLAL = new LALAdapter(context);
		mLV.setAdapter(mLAL);
		
		//Spinner stuff
		mSpinner = (Spinner) findViewById(R.id.filetype_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, array_spinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(this);
        
        // With only one type there is nothing to choose, so the spinner is hidden.
        if (array_spinner.length <= 1) mSpinner.setVisibility(View.GONE);
        
        Button tButton = (Button) findViewById(R.id.fileselect_button);
        tButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				// Checked files are gathered in list order; with none checked the callback still
				// gets an empty Vector.
				Vector<File> retVect = new Vector<File>();
				for (int i = 0; i < foundFiles.size(); i++)
				{
					if (foundFiles.get(i).selected)
					{
						retVect.add(foundFiles.get(i).mfile);
					}
				}
				
				mFileReturn.fileSelected(retVect);
				mDialog.dismiss();
			}
		});
        
        Button cButton = (Button) findViewById(R.id.filecancel_button);
        cButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) 
			{
				mDialog.dismiss();
			}
		});
        
        mffPB = (ProgressBar) findViewById(R.id.findfilesprogressbar);
        mFileScaner = new FileScaner();
	}//updateFilePickerDialog
	
	public void onItemSelected(AdapterView<?> parent, final View view, int pos, long id) 
	{
		// Cancelling only sets a flag; the old thread stops at its next check, and anything it has
		// already posted still runs.
		if (mFileScaner != null) mFileScaner.cancel();
		if (mDirScanner != null) mDirScanner.cancel();
		mFileType = array_spinner[pos].substring(1);
		// The new scanner starts its thread in its own constructor.
		mFileScaner = new FileScaner();
	}
	public void onNothingSelected(AdapterView<?> parent) {
	// Do nothing.
	}//onNothingSelected
	
	/**
	 * One list row: a File plus its checked state, which only the click handler changes.
	 */
	class DataHolder implements Comparable<DataHolder>
    {
   	 File mfile;
   	 boolean selected = false;
   	 
   	 public DataHolder(){}
   	 public DataHolder(File tFile)
   	 {
   		 mfile = tFile;
   	 }
   	 
   	/**
   	 * Orders ".. Parent Folder" first, then directories, then files, each group by name ignoring
   	 * case; a folder "Zed" against the file "a.mp3" returns -1 because only one side is a
   	 * directory and it is this one.
   	 */
   	public int compareTo(DataHolder another) 
	{
		if (!this.mfile.getName().equals(".. Parent Folder"))
		{
			if (another.mfile.getName().equals(".. Parent Folder")) return 1;
		 if (!this.mfile.isDirectory() || !another.mfile.isDirectory())
		 {
			 //directories go first
			 if (this.mfile.isDirectory()) return -1;
			 if (!this.mfile.isDirectory() && another.mfile.isDirectory()) return 1;
			 return this.mfile.getName().compareToIgnoreCase(another.mfile.getName());
		 }
		 return this.mfile.getName().compareToIgnoreCase(another.mfile.getName());
		}
		// This side is the parent-folder entry, so it sorts first, even against another such
		// entry.
		return -1;
	}//compareTo
   	 
    }//DataHolder
	
	private class LALAdapter extends BaseAdapter
    {

       private LayoutInflater mInflater;

       public LALAdapter(Context context) {
           // Cache the LayoutInflate to avoid asking for a new one each time.
           mInflater = LayoutInflater.from(context);
       }

       /**
        * The number of items in the list is the number of found files.
        *
        * @see android.widget.ListAdapter#getCount()
        */
       synchronized public int getCount() {
           return foundFiles.size() ;
       }

       /**
        * Returns a new, empty holder rather than the row's data.
        *
        * @see android.widget.ListAdapter#getItem(int)
        */
       synchronized public Object getItem(int position) {
           return new DataHolder();
       }

       /**
        * Use the array index as a unique id.
        *
        * @see android.widget.ListAdapter#getItemId(int)
        */
       synchronized public long getItemId(int position) {
           return position;
       }

       /**
        * Make a view to hold each row.
        *
        * @see android.widget.ListAdapter#getView(int, android.view.View,
        *      android.view.ViewGroup)
        */
       synchronized public View getView(int position, View convertView, ViewGroup parent) {

           // A fresh row is inflated on every call; convertView is not reused.
           View view = mInflater.inflate(R.layout.filepickeritemmulti, null);

           String folder;
           try 
           {
        	   // URLDecoder turns "%20" into a space and "+" into a space; a stray "%" as in "50%"
        	   // throws IllegalArgumentException, and the row then shows "I: " plus the file name.
        	   folder = URLDecoder.decode(foundFiles.get(position).mfile.getParent(),"UTF-8");
           } 
           catch (UnsupportedEncodingException e) 
           {
    			e.printStackTrace();
    			folder = "U: "+foundFiles.get(position).mfile.getName();
    	   }
           catch (IllegalArgumentException e) 
           {
        	   e.printStackTrace();
        	   folder = "I: "+foundFiles.get(position).mfile.getName();
           }
           // Shortens paths under the card, so "/mnt/sdcard/Music" shows as "/Music".
           if (folder.startsWith("/mnt/sdcard")) folder = folder.substring("/mnt/sdcard".length());
           TextView tempText = (TextView)view.findViewById(R.id.itemmultifoldername);
           tempText.setText(folder);
           
           TextView tempText1 = (TextView)view.findViewById(R.id.itemmultifilename);
           try
           {
        	   tempText1.setText(URLDecoder.decode(foundFiles.get(position).mfile.getName(),"UTF-8"));
           }
           catch(UnsupportedEncodingException e)
           {
        	   e.printStackTrace();
        	   tempText1.setText("U: "+foundFiles.get(position).mfile.getName());
           }
		   catch(IllegalArgumentException e)
		   {
			   e.printStackTrace();
			   tempText1.setText("I: "+foundFiles.get(position).mfile.getName());
		   }
           
           ImageView itemCB = (ImageView)view.findViewById(R.id.itemmulticb);
           if (foundFiles.get(position).selected) itemCB.setImageResource(R.drawable.checkedbox);
           else itemCB.setImageResource(R.drawable.uncheckedbox);
           
           // Directories, the parent-folder entry and the "Nothing found in" placeholder show a
           // folder icon in place of the checkbox.
           if (foundFiles.get(position).mfile.isDirectory() 
        		   || foundFiles.get(position).mfile.getName().equals(".. Parent Folder") 
        		   || foundFiles.get(position).mfile.getParent().startsWith("Nothing found in"))
           {
        	   itemCB.setImageResource(R.drawable.dir2);
           }

           return view;
       }

   }
	
	/**
	 * Walks mBase depth-first on its own thread, posting each matching file to the list and
	 * directory progress to the bar.
	 */
	class FileScaner extends Thread
	{
		boolean cancel = false;
		int dirCount = 0;
		
		FileScaner()
		{
			setName("FileScaner");
			start();
		}
		
		public void run()
		{
			try {
				// A one-second pause before any work, during which a spinner change can already
				// cancel this scan.
				sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			SharedPreferences dirPref = PreferenceManager.getDefaultSharedPreferences(mContext);
			// The count saved by the previous scan sizes the progress bar, since the real total is
			// unknown until the walk ends.
			oldDirCount = dirPref.getInt("dirCount", 1);
			
			mffPB.post(new Runnable(){
					public void run(){
						mffPB.setProgress(0);
						mffPB.setMax(oldDirCount);
						mffPB.setVisibility(View.VISIBLE);
					}
				});//mffPB.post
			
			mLV.post(new Runnable(){
				public void run(){
					// Clears rows left by an earlier scan before new matches arrive.
					foundFiles.removeAllElements();
					Collections.sort(foundFiles);
					mLAL.notifyDataSetChanged();
				}
			});//mLV.post
			
			if (new File(mBase).exists() && new File(mBase).canRead())
			{
				findFiles(new File(mBase));
				
				if (!cancel)
				{
					Log.d("FilePickerDialog", "Total dirs: "+dirCount+" : "+oldDirCount);
					// Only a completed scan stores its count, and only when it differs, so the
					// next scan's bar matches this tree.
					if (dirCount != oldDirCount)
					{
						SharedPreferences.Editor tEdit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
						tEdit.remove("dirCount");
						tEdit.putInt("dirCount", dirCount);
						tEdit.commit();
					}
					
					// The pause lets adds already posted reach foundFiles before the empty check
					// reads its size.
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (!cancel && foundFiles.size() == 0)
					{
						mLV.post(new Runnable(){
							public void run() { 
								// The placeholder path does not exist, so it can't be selected;
								// its parent text "Nothing found in " plus the base path appears
								// as the folder line.
								foundFiles.add(new DataHolder(new File("Nothing found in "+mBase+"/No files of type "+mFileType)));
								Collections.sort(foundFiles);
		           				mLAL.notifyDataSetChanged();
							}
						});//mLV.post()
					}
				}
			}//if exists
			else
			{
				if (!cancel)
				{
					mLV.post(new Runnable(){
						public void run() 
						{
							foundFiles.add(new DataHolder(new File("Nothing Found/Invalid path: " + mBase)));
							Collections.sort(foundFiles);
	           				mLAL.notifyDataSetChanged();
						}
					});//mLV.post
				}
			}
			
			// A cancelled scan leaves the bar alone, because the scanner replacing it shows its
			// own progress.
			if (!cancel)
			{
				mffPB.post(new Runnable(){
					public void run() {
						mffPB.setVisibility(View.GONE);
					}
				});
			}
		}//run
		
		/**
		 * Posts the add so the list changes on the UI thread; after cancel, files found late are
		 * dropped.
		 */
		void addNewDataHolder(final File f)
		{
			if (!cancel)
			{
 		    	mLV.post(new Runnable(){
					public void run() { 
						foundFiles.add(new DataHolder(f));
						Collections.sort(foundFiles);
           				mLAL.notifyDataSetChanged();
					}
				});
			}
		}//addNewDataHolder
		
		/**
		 * Recursive; dirCount rises once per readable, visible subdirectory entered.
		 */
		void findFiles(File dir)
		{
			File[] tFiles = dir.listFiles();
			// A file, or a folder that can't be listed, gives null and holds nothing to find.
			if (tFiles == null) return;
			
			for (int i = 0; i < tFiles.length; i++)
			{
				// One entry whose name starts with ".nomedia" makes the whole folder, subfolders
				// included, be skipped.
				if (tFiles[i].getName().toLowerCase().startsWith(".nomedia"))
				{
					return;
				}
			}
			
			for (int i = 0; i < tFiles.length; i++)
			{
				if (tFiles[i].canRead() && !tFiles[i].isHidden())
				{
					if (tFiles[i].isDirectory())
					{
						if (cancel) return;
						dirCount++;
						// The Runnable reads dirCount when it runs, so the bar may show a count
						// higher than when it was posted.
						mffPB.post(new Runnable(){
							public void run() {
								mffPB.setProgress(dirCount);
							}
						});
						
						try {
							// A 100 ms pause per directory, so walking 50 folders adds about five
							// seconds.
							sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				
						findFiles(tFiles[i]);
					}
					else if (tFiles[i].isFile() && tFiles[i].getName().toLowerCase().endsWith(mFileType))
					{
						addNewDataHolder(tFiles[i]);
					}
				}
			}
		}//findFiles
		
		/**
		 * Checked before each directory is entered and before each add; a directory being listed
		 * finishes its loop.
		 */
		public void cancel()
		{
			cancel = true;
		}
		
	}//FileScaner
	
	/**
	 * Lists one folder without recursion: a "Go Back" entry, then its readable subfolders and
	 * matching files.
	 */
	class DirScanner extends Thread
	{
		File sDir;
		boolean cancel = false;
		DirScanner(File dir)
		{
			setName("DirScanner");
			sDir = dir;
			start();
		}//DirScanner
		
		public void cancel()
		{
			cancel = true;
		}
		
		public void run()
		{
			try {
				sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if (!cancel)
			{
				mLV.post(new Runnable(){
					public void run(){
						foundFiles.removeAllElements();
						Collections.sort(foundFiles);
						mLAL.notifyDataSetChanged();
					}
				});//mLV.post
				
				mLV.post(new Runnable(){
					public void run() {
						// File collapses the doubled separator, so the entry's name is "Go Back"
						// and its parent is sDir.
						foundFiles.add(new DataHolder(new File(sDir.getPath()+"//"+"Go Back")));
						Collections.sort(foundFiles);
           				mLAL.notifyDataSetChanged();
					}
				});//mLV.post()
			}
			
			// The listing runs even after cancel, but each entry is checked and skipped once
			// cancel is set.
			File[] tFiles = sDir.listFiles();
			for (int i = 0; i < tFiles.length; i++)
			{
				if (!cancel)
				{
					if (tFiles[i].isDirectory() && tFiles[i].canRead())
					{
						final File fFile = tFiles[i];
			    		mLV.post(new Runnable(){
							public void run() { 
								foundFiles.add(new DataHolder(fFile));
								Collections.sort(foundFiles);
		           				mLAL.notifyDataSetChanged();
							}
						});//mLV.post
					}//if directory
					else
					{
						if (tFiles[i].isFile() && tFiles[i].canRead() && tFiles[i].getName().toLowerCase().endsWith(mFileType))
						{
							final File fFile = tFiles[i];
			        		mLV.post(new Runnable(){
								public void run() { 
									foundFiles.add(new DataHolder(fFile));
									Collections.sort(foundFiles);
			           				mLAL.notifyDataSetChanged();
								}
							});//mLV.post
						}//if found file of proper type
					}//else
				}//if !cancel
			}//for
		}//run
		
	}//DirScanner
	
	/**
	 * Called by the Select button with the checked files before the dialog dismisses itself.
	 */
	public interface FileReturn
	{
		public void fileSelected(Vector<File> selectedFiles);
	}//FileReturn
	
}//FilePickerDialog
