/*
 * Edits one sound level's settings: play, repeat, volume from 0 to 100, and either the bundled raw
 * resource or a file chosen through FileBrowser. Launch extras set the starting values. Dragging
 * the volume bar replays the sound at the new level as a preview, and picking a file unticks the
 * default box, whose listener keeps defaultSound and the label in step. Save reads the remaining
 * widget state, returns all five values under the keys it was given, and finishes.
 */
package ru.talmelia.MiragePrivate.Monitor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ru.talmelia.MiragePrivate.Monitor.FileBrowser.FileBrowser;

public class SoundSettingsActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener
{
	  CheckBox 		playCheck;
	  CheckBox 		repeatCheck;
	  CheckBox 		defaultCheck;
	  View	   		browseBtn;
	  SeekBar  		volumeBar;
	  /**
	   * Current preview player; replaced on each preview and released in onDestroy.
	   */
	  MediaPlayer 	player;
	  
	  Boolean 		playSound;
	  Boolean 		repeatSound;
	  boolean  		defaultSound;
	  
	  /**
	   * Held in 0..100 by setMax(100). It falls back to 50 when the extra is missing, unlike the
	   * 100 SettingsActivity uses.
	   */
	  int 	     	SoundVolume;
	  String 	 	Sound;
	  int 			resourceId;
	  
	  private final String  LOG_TAG = "SoundSettingsActivity";
	  
	  /**
	   * Request code for FileBrowser; the permission request uses the separate literal 2, which
	   * onRequestPermissionsResult matches.
	   */
	  static final int BROWSE_ACTIVITY 	  = 1;

	  @Override
	  protected void onCreate  (Bundle savedInstanceState) 
	  {
    		    super.onCreate(savedInstanceState);
    		    
			    setContentView(R.layout.sound_settings_activity);
			    
			    browseBtn      		= this.findViewById(R.id.fileBrowseBtn);
			    defaultCheck      	= (CheckBox)  this.findViewById(R.id.defaultFileChk);
			    playCheck      		= (CheckBox)  this.findViewById(R.id.playChk);
			    repeatCheck			= (CheckBox)  this.findViewById(R.id.repeatChk);
			    volumeBar			= (SeekBar)	  this.findViewById(R.id.volumeBar);

			    // Listeners are attached before the setChecked and setProgress calls below, so
			    // setChecked runs onCheckedChanged, while setProgress reaches onProgressChanged
			    // with fromUser false and plays nothing on open.
			    volumeBar.setOnSeekBarChangeListener(this);
			    defaultCheck.setOnCheckedChangeListener(this);
			    
        	    this.findViewById(R.id.SaveBtn).setOnClickListener(this);
        	    browseBtn.setOnClickListener(this);
        	    
        	    Intent intent =    getIntent();

        	    String Title = intent.getStringExtra("title");
        	    ((TextView)this.findViewById(R.id.headerTxt)).setText(	Title);
        	    
        	    playSound 	   = intent.getBooleanExtra("playSound",   true      );
        	    repeatSound    = intent.getBooleanExtra("repeatSound", true      );
        	    defaultSound   = intent.getBooleanExtra("defaultSound",   true      );
			    SoundVolume	   = intent.getIntExtra(	"SoundVolume", 50        );
        	    Sound 		   = intent.getStringExtra( "Sound"  								);
        	    // Raw resource played when the default is selected; falls back to R.raw.alarm.
        	    resourceId	   = intent.getIntExtra("resourceId", R.raw.alarm);
        	    
			    ((TextView)this.findViewById(R.id.fileTxt)).setText(	getSoundText());
			    
			    if (defaultSound)
			    {
			        defaultCheck.setChecked(true);
			    }
			    else
			    {
			        defaultCheck.setChecked(false);
			    }
			    playCheck.setChecked(playSound);
			    repeatCheck.setChecked(repeatSound);

			    volumeBar.setMax(100);
			    volumeBar.setProgress(SoundVolume);
	  }
	  
	  /**
	   * Same labeling rule as SettingsActivity.refresh: the default label, or the path's last '/'
	   * segment; Sound must be non-null when defaultSound is false.
	   */
	  public String getSoundText()
	  {
		    if (defaultSound)
		    {
		    	return "по умолчанию";
		    }
		    else
		    {
		    	String str = Sound;
		        String[] arr = Sound.split("/");
		        if (arr.length>1)
		        {
		        	str = arr[arr.length-1];
		        }
		        return str;
		    }
	  }
	  
	  public void navigateToFileBrowser()
	  {
          Intent intent = new Intent(this, FileBrowser.class);
		  startActivityForResult(intent, BROWSE_ACTIVITY);	
	  }
	  
	  @Override
	  public void onClick(View v)
	  {
		  if (v.getId() == R.id.SaveBtn)
		  {
			  	Intent intent = new Intent();
		      
		      	// Play, repeat and volume are taken from the widgets only at Save; defaultSound
		      	// and Sound are already kept current by the checkbox listener and the browse
		      	// result.
		      	playSound 	 = playCheck.isChecked();
		      	repeatSound  = repeatCheck.isChecked();
		      	SoundVolume  = volumeBar.getProgress();
			    
				intent.putExtra("playSound", 	  playSound);
				intent.putExtra("repeatSound", 	  repeatSound);
				intent.putExtra("SoundVolume", 	  SoundVolume);
				intent.putExtra("Sound", 		  Sound);
				intent.putExtra("defaultSound",   defaultSound);
				
	            // RESULT_CANCELED with data is the combination SettingsActivity.onActivityResult
	            // accepts as a save.
	            setResult(RESULT_CANCELED, intent);
	            finish();
		  }
		  else
		  if (v.getId() == R.id.fileBrowseBtn)
		  {
			  // Browsing needs the storage permission; without it, a request is made with code 2
			  // and the browser opens from onRequestPermissionsResult once it is granted.
			  if (ContextCompat.checkSelfPermission(this,
					  					Manifest.permission.WRITE_EXTERNAL_STORAGE)
						  				== PackageManager.PERMISSION_GRANTED )
			  {
				  navigateToFileBrowser();
			  }
			  else
			  {
				  
				  ActivityCompat.requestPermissions(this,
						  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						  2);
			  }
		  }
	}
	public void startSound()
	{
		if (player != null)
		{
			player.stop();
			player.release();
			player = null;		
		}
		
	    String name = this .getPackageName();  
	    Uri uri =  null;
	    
	    if (defaultSound)
	    {
	    	uri = Uri.parse("android.resource://"+name+"/" + resourceId);
	    }
	    else
	    {
	    	uri = Uri.parse("file://mnt"+  this.Sound);
	    }
	    
	    if (uri != null) 
	    {
			// MediaPlayer.create returns null when the source can't be loaded; the error is logged
			// and player stays null.
			player = MediaPlayer.create(this, uri);
			
			if(player == null) 
			{
				Log.e( this.LOG_TAG, "Ошибка загрузки звукового файла!" );
				return;
			}
			
			// The preview always plays once, whatever the repeat setting.
			player.setLooping(false);
			player.setVolume(SoundVolume/100.0f, SoundVolume/100.0f);
			player.start();
	    }
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases the preview player so it does not outlive the screen.
		if (player != null)
			player.release();
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Ignores programmatic changes such as setProgress in onCreate, so only user drags trigger
		// a preview.
		if (fromUser == false) return;

		SoundVolume = progress;
		startSound();
	}
	  
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		
	}
	
	@Override
    public void onStopTrackingTouch(SeekBar seekBar) 
	{
		
    }
	
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	  {
		    	  if (data == null) 
		    	  {
			          return;
			      }
				  
				  if (requestCode == BROWSE_ACTIVITY && resultCode == RESULT_OK)
				  {
					  // Builds the full path from FileBrowser's directory and file name extras.
					  // The label set just below still sees the old flag, but setChecked(false)
					  // then runs onCheckedChanged, which clears defaultSound and relabels; if the
					  // box was already unticked, the flag is already false.
					  Sound 	= data.getStringExtra("GetPath") + "/" + data.getStringExtra("GetFileName");
				      ((TextView)findViewById(R.id.fileTxt)).setText(getSoundText());
				      defaultCheck.setChecked(false);
					  
				  }	  
	  }

	  @Override
	  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	  {
		  // Reads the checkbox itself rather than isChecked; both hold the same value here.
		  defaultSound   		= defaultCheck.isChecked();
	      ((TextView)findViewById(R.id.fileTxt)).setText(getSoundText());
	  }
	  
	  @Override
	  public void onRequestPermissionsResult(int requestCode,
	          String permissions[], int[] grantResults)
	  {
		    switch (requestCode)
		    {
		    	case 2:
		    	{
		    		// An empty grantResults (an interrupted request) is treated as a denial and
		    		// shows the toast.
		    		if (grantResults.length > 0
		        	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
		    		{
		    			navigateToFileBrowser();	                	
		    		}
		    		else
		    		{
		    			Toast.makeText(this,
		    							"Отстутствует разрешение на доступ к памяти телефона",
		    							Toast.LENGTH_SHORT	).show();
		    		}
		    		break;
		    }
		    
		  }
	  }
}
