package ru.talmelia.MiragePrivate.Monitor.FileBrowser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.talmelia.MiragePrivate.Monitor.R;

/**
 * File picker. It starts at external storage and returns the chosen file as "GetPath" (the
 * folder) and "GetFileName".
 */
public class FileBrowser extends ListActivity
{
	  File 			root;
	  File 			currentDir;
	  
	  // Rows in list order: the parent folder for "..", then folders, then files.
	  List<File> 	rows 	= new ArrayList<File>();
	  boolean 		hasUpRow;

	  @Override
	  protected void onCreate  (Bundle savedInstanceState) 
	  {
		    super.onCreate(savedInstanceState);
		    
		    root = Environment.getExternalStorageDirectory();
		    browseTo(root);
	  }
	  
	  public void browseTo(File dir)
	  {
		    currentDir = dir;
		    setTitle(dir.getAbsolutePath());
		    
		    List<File> dirs  = new ArrayList<File>();
		    List<File> files = new ArrayList<File>();
		    
		    // listFiles returns null for an unreadable folder; it is shown empty.
		    File[] list = dir.listFiles();
		    if (list != null)
		    {
		    	for (File f : list)
		    	{
		    		if (f.isDirectory()) dirs.add(f);
		    		else				 files.add(f);
		    	}
		    }
		    
		    Comparator<File> byName = new Comparator<File>()
		    {
		    	@Override
		    	public int compare(File a, File b)
		    	{
		    		return a.getName().compareToIgnoreCase(b.getName());
		    	}
		    };
		    Collections.sort(dirs,  byName);
		    Collections.sort(files, byName);
		    
		    rows.clear();
		    List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		    
		    // The up row is shown everywhere below the starting folder.
		    hasUpRow = !dir.equals(root) && dir.getParentFile() != null;
		    if (hasUpRow)
		    {
		    	rows.add(dir.getParentFile());
		    	data.add(makeRow(R.drawable.directory_up, ".."));
		    }
		    for (File f : dirs)
		    {
		    	rows.add(f);
		    	data.add(makeRow(R.drawable.directory_icon, f.getName()));
		    }
		    for (File f : files)
		    {
		    	rows.add(f);
		    	data.add(makeRow(R.drawable.file_icon, f.getName()));
		    }
		    
		    setListAdapter(new SimpleAdapter(this, data, R.layout.file_view,
		    		new String[] { "icon", "name" },
		    		new int[]    { R.id.fd_Icon1, R.id.text }));
	  }
	  
	  private Map<String, Object> makeRow(int icon, String name)
	  {
		    Map<String, Object> row = new HashMap<String, Object>();
		    row.put("icon", icon);
		    row.put("name", name);
		    return row;
	  }
	  
	  @Override
	  protected void onListItemClick(ListView l, View v, int position, long id)
	  {
		    File f = rows.get(position);
		    
		    if ((position == 0 && hasUpRow) || f.isDirectory())
		    {
		    	browseTo(f);
		    }
		    else
		    {
		    	// SoundSettingsActivity joins these two with "/".
		    	Intent intent = new Intent();
		    	intent.putExtra("GetPath", 	   currentDir.getAbsolutePath());
		    	intent.putExtra("GetFileName", f.getName());
		    	setResult(RESULT_OK, intent);
		    	finish();
		    }
	  }
}
