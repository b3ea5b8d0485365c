/*
 * Edits the monitor's notification settings: whether StartUpReceiver runs at boot, and the play,
 * repeat, volume and file settings for three sound levels (alarm, warning, info). Initial values
 * arrive as extras on the launching intent. Each sound button opens SoundSettingsActivity with
 * that level's values under shared generic keys, and onActivityResult copies the returned values
 * back into the matching fields before refresh redraws the three file labels. Save writes every
 * value back under the same extra names onCreate read them from, applies the boot checkbox through
 * PackageManager, and finishes.
 */
package ru.talmelia.MiragePrivate.Monitor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class SettingsActivity  extends Activity implements View.OnClickListener
{																																											  																												
		  /**
		   * Mirrors StartUpReceiver's component state rather than a stored preference: read once
		   * by initRunAtBootCheck and applied only when Save is pressed.
		   */
		  CheckBox 	StartOnBootChk;
		  /**
		   * Its row is hidden by initDefaultSMSCheck; its checked state is resynced from the
		   * system's default SMS package in onActivityResult.
		   */
		  CheckBox 	DefaultSMSAppChk;
		  
		  View	 	alarmSoundSettingsBtn;
		  View	 	warningSoundSettingsBtn;
		  View	 	infoSoundSettingsBtn;		  
		  /**
		   * Each level keeps five fields (play, repeat, volume, path, default flag) that feed both
		   * the Save result and the sub-screen launch. onCreate reads and onClick writes the same
		   * key strings, including spellings such as repeatAlarmtSound, so renaming a key means
		   * changing both places.
		   */
		  int 		alarmSoundVolume;
		  String 	alarmSound;		  
		  boolean	defaultAlarmSound;
		  boolean	repeatAlarmtSound;
		  boolean 	playAlarmSound;
		  int 		warningSoundVolume;
		  String 	warningSound;		  
		  boolean	defaultWarningSound;
		  boolean	repeatWarningtSound;
		  boolean 	playWarningSound;		  
		  int 		infoSoundVolume;
		  String 	infoSound;		  
		  boolean	defaultInfoSound;
		  boolean	repeatInfotSound;
		  boolean 	playInfoSound;
		  
		  /**
		   * Request codes handed to startActivityForResult; onActivityResult dispatches on them,
		   * so they must stay distinct.
		   */
		  static final int ALARM_SETTINGS_WND	 	 = 1;
		  static final int WARNING_SETTINGS_WND	 	 = 2;
		  static final int INFO_SETTINGS_WND	 	 = 3;
		  static final int DEFAULT_SMS_APP		 	 = 4;
		  
		  @Override
		  protected void onCreate  (Bundle savedInstanceState) 
		  {
    		    super.onCreate(savedInstanceState);
    		    
			    setContentView(R.layout.settings_activity);
  
			    alarmSoundSettingsBtn	 	= this.findViewById(R.id.alarmSoundSettingsBtn);
			    warningSoundSettingsBtn 	= this.findViewById(R.id.warningSoundSettingsBtn);
			    infoSoundSettingsBtn 		= this.findViewById(R.id.infoSoundSettingsBtn);
			    StartOnBootChk 				= (CheckBox)  this.findViewById(R.id.StartOnBootChk);
			    DefaultSMSAppChk		 	= (CheckBox)  this.findViewById(R.id.DefaultSMSAppChk);
    		    // Both init calls use the views found just above, so they must run after the
    		    // findViewById calls.
    		    initDefaultSMSCheck();
			    initRunAtBootCheck();
			    
			    Intent intent = getIntent();
			    
			    // Missing extras fall back to true for flags and 100 for volume; the path strings
			    // have no fallback and stay null.
			    playAlarmSound			= intent.getBooleanExtra("playAlarmSound", true);
			    repeatAlarmtSound		= intent.getBooleanExtra("repeatAlarmtSound", true);
			    alarmSoundVolume		= intent.getIntExtra("alarmSoundVolume", 100);
			    
			    playWarningSound		= intent.getBooleanExtra("playWarningSound", true);
			    repeatWarningtSound		= intent.getBooleanExtra("repeatWarningtSound", true);
			    warningSoundVolume		= intent.getIntExtra("warningSoundVolume", 100);
			    
			    playInfoSound			= intent.getBooleanExtra("playInfoSound", true);
			    repeatInfotSound		= intent.getBooleanExtra("repeatInfotSound", true);
			    infoSoundVolume			= intent.getIntExtra("infoSoundVolume", 100);
			    
			    alarmSound				= intent.getStringExtra("alarmSound");
			    warningSound			= intent.getStringExtra("warningSound");
			    infoSound				= intent.getStringExtra("infoSound");
			    
			    // The default flags fall back to true, so refresh shows the default label instead
			    // of splitting a null path when the launcher sends nothing.
			    defaultAlarmSound		=  intent.getBooleanExtra("defaultAlarmSound", true);
			    defaultWarningSound		=  intent.getBooleanExtra("defaultWarningSound", true);
			    defaultInfoSound		=  intent.getBooleanExtra("defaultInfoSound", true);
			    
        	    this.findViewById(R.id.SaveBtn).setOnClickListener(this);
        	    alarmSoundSettingsBtn.setOnClickListener(this);
        	    warningSoundSettingsBtn.setOnClickListener(this);
        	    infoSoundSettingsBtn.setOnClickListener(this);
        	    // Must come after all fields are loaded, because it reads every default flag and
        	    // path.
        	    refresh();
		  }
		  
		  public void initDefaultSMSCheck()
		  {
			  findViewById(R.id.DefaultSMSAppLayout).setVisibility(View.GONE);
		  }
		  
		  /**
		   * Only an explicit DISABLED state unchecks the box; ENABLED and
		   * COMPONENT_ENABLED_STATE_DEFAULT (the manifest's own setting) both show as checked.
		   */
		  public void initRunAtBootCheck()
		  {
		        ComponentName receiver = new ComponentName(this, StartUpReceiver.class);
		        PackageManager pm = getPackageManager();
		        
		        if  (pm.getComponentEnabledSetting(receiver) ==  PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
		        {
		        	StartOnBootChk.setChecked(false);          
		        }
		        else
		        {
		        	StartOnBootChk.setChecked(true);
		        }
		  }
		  
		  /**
		   * DONT_KILL_APP keeps the app's process alive while the component state changes.
		   */
		  public void enableStartUpReceiver()
		  {
			  ComponentName receiver = new ComponentName(this, StartUpReceiver.class);
			  PackageManager pm = getPackageManager();

			  pm.setComponentEnabledSetting(receiver,
			  PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
			  PackageManager.DONT_KILL_APP);
		  }		  
		  
		  public void disableStartUpReceiver()
		  {
			  ComponentName receiver = new ComponentName(this, StartUpReceiver.class);
			  PackageManager pm = getPackageManager();

			  pm.setComponentEnabledSetting(receiver,
			  PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
			  PackageManager.DONT_KILL_APP);
		  }
		  
		  @Override
		  public void onClick(View v) 
		  {
			  // Dispatches on the id of the clicked view.
			  if (v.getId() == R.id.SaveBtn)
			  {
				  	Intent intent = new Intent();
			      
					intent.putExtra("playAlarmSound", playAlarmSound);
					intent.putExtra("repeatAlarmtSound", repeatAlarmtSound);
					intent.putExtra("alarmSoundVolume", alarmSoundVolume);
		      
					intent.putExtra("playWarningSound", playWarningSound);
					intent.putExtra("repeatWarningtSound", repeatWarningtSound);
					intent.putExtra("warningSoundVolume", warningSoundVolume);
							      
					intent.putExtra("playInfoSound", playInfoSound);
					intent.putExtra("repeatInfotSound", repeatInfotSound);
					intent.putExtra("infoSoundVolume", infoSoundVolume);
					
					intent.putExtra("alarmSound", 	alarmSound);
					intent.putExtra("warningSound", warningSound);
					intent.putExtra("infoSound",  	infoSound);
					
					intent.putExtra("defaultAlarmSound",  	defaultAlarmSound);
					intent.putExtra("defaultWarningSound",  defaultWarningSound);
					intent.putExtra("defaultInfoSound",  	defaultInfoSound);
					
		            // The receiver state changes only here, so toggling the box and then leaving
		            // by Back leaves the component as it was.
		            if (StartOnBootChk.isChecked())
		            {
		            	enableStartUpReceiver();
		            }
		            else
		            {
		            	disableStartUpReceiver();
		            }
		            
		            // The result is sent as RESULT_CANCELED with the values in the extras, so
		            // whatever reads it must take the extras without requiring RESULT_OK.
		            setResult(RESULT_CANCELED, intent);
		            finish();
			  }
			  else
			  if (v.getId() == R.id.alarmSoundSettingsBtn)
			  {
				    // Each sound button sends its level's values under the generic keys
				    // SoundSettingsActivity reads, plus a title and the raw resource to use when
				    // the default sound is chosen. The three branches differ only in fields,
				    // title, resource and request code.
				    Intent intent = new Intent(this, SoundSettingsActivity.class);

				    intent.putExtra("title", "Сигнал \"Тревога\"");
				    intent.putExtra("resourceId", R.raw.alarm);
				    intent.putExtra("playSound", playAlarmSound);
				    intent.putExtra("repeatSound", repeatAlarmtSound);
				    intent.putExtra("SoundVolume", alarmSoundVolume);
				    intent.putExtra("Sound", alarmSound);
				    intent.putExtra("defaultSound", defaultAlarmSound);
				    
				    startActivityForResult(intent, ALARM_SETTINGS_WND);
			  }
			  else
			  if (v.getId() == R.id.warningSoundSettingsBtn)
			  {
				    Intent intent = new Intent(this, SoundSettingsActivity.class);
				    
				    intent.putExtra("title", "Сигнал \"Внимание\"");
				    intent.putExtra("resourceId", R.raw.warning);
				    intent.putExtra("playSound", playWarningSound);
				    intent.putExtra("repeatSound", repeatWarningtSound);
				    intent.putExtra("SoundVolume", warningSoundVolume);
				    intent.putExtra("Sound", warningSound);
				    intent.putExtra("defaultSound", defaultWarningSound);
				    
					startActivityForResult(intent, WARNING_SETTINGS_WND);
			  }
			  else
			  if (v.getId() == R.id.infoSoundSettingsBtn)
			  {
				    Intent intent = new Intent(this, SoundSettingsActivity.class);

				    intent.putExtra("title", "Сигнал \"Информация\"");
				    intent.putExtra("resourceId", R.raw.info);
				    intent.putExtra("playSound", playInfoSound);
				    intent.putExtra("repeatSound", repeatInfotSound);
				    intent.putExtra("SoundVolume", infoSoundVolume);
				    intent.putExtra("Sound", infoSound);
				    intent.putExtra("defaultSound", defaultInfoSound);
				    
				    startActivityForResult(intent, INFO_SETTINGS_WND);
			  }
			  else
			  if (v.getId() == R.id.DefaultSMSAppChk)
			  {
				  try 
				  {	
					  // Checked asks the system dialog to make this package the default SMS app;
					  // unchecked asks to hand the role to com.android.mms. Both answers come back
					  // under DEFAULT_SMS_APP.
					  if (DefaultSMSAppChk.isChecked())
					  {
		          		  Intent intent =
		              		  new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		          		  intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
		              		  getPackageName());
		          		  startActivityForResult(intent, DEFAULT_SMS_APP);						  
					  }	
					  else
					  {
						  Intent intent =
			              		  new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			          	  intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,"com.android.mms");
			          	  startActivityForResult(intent, DEFAULT_SMS_APP);						
					  }
				  }
				  catch (Exception ex)
				  {
					  Log.d("---","");
				  }
			  }
		  }
		  
		  @Override
		  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
		  {
			  // The checkbox is resynced from the actual default package whatever the result code,
			  // since the user may decline the dialog; below KitKat it is left unchanged.
			  if (requestCode == DEFAULT_SMS_APP)
			  {
			      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
			      {
			    	  String smsApp = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
			    	  
			    	  if (getPackageName().equals(smsApp) )
					  {
			    		  DefaultSMSAppChk.setChecked(true);  
					  }
			    	  else
					  {
			    		  DefaultSMSAppChk.setChecked(false);
					  }
			      }						  
			  } 
			  
	    	  // Pressing Back in a sub-screen yields RESULT_CANCELED with null data, so returning
	    	  // here keeps the current values instead of treating it like a save.
	    	  if (data == null) 
	    	  {
		          return;
		      }
			  
			  // The sub-screen's Save also returns RESULT_CANCELED, with data, so that code
			  // together with non-null data is what marks accepted values.
			  if (requestCode == ALARM_SETTINGS_WND && resultCode == RESULT_CANCELED)
			  {
			      playAlarmSound			= data.getBooleanExtra("playSound", true);
			      repeatAlarmtSound			= data.getBooleanExtra("repeatSound", true);
			      alarmSoundVolume			= data.getIntExtra("SoundVolume", 100);
			      alarmSound				= data.getStringExtra("Sound");
			      defaultAlarmSound			= data.getBooleanExtra("defaultSound", true);
			      refresh();
			  }	  
			  
			  if (requestCode == WARNING_SETTINGS_WND && resultCode == RESULT_CANCELED)
			  {
			      playWarningSound			= data.getBooleanExtra("playSound", true);
			      repeatWarningtSound		= data.getBooleanExtra("repeatSound", true);
			      warningSoundVolume		= data.getIntExtra("SoundVolume", 100);
			      warningSound				= data.getStringExtra("Sound");
			      defaultWarningSound		= data.getBooleanExtra("defaultSound", true);
			      refresh();
			  }	  
			  
			  if (requestCode == INFO_SETTINGS_WND && resultCode == RESULT_CANCELED)
			  {
			      playInfoSound				= data.getBooleanExtra("playSound", true);
			      repeatInfotSound			= data.getBooleanExtra("repeatSound", true);
			      infoSoundVolume			= data.getIntExtra("SoundVolume", 100);
			      infoSound					= data.getStringExtra("Sound");
			      defaultInfoSound			= data.getBooleanExtra("defaultSound", true);
			      refresh();
			  }	  
		  }
	 	  
	 	  /**
	 	   * For each level, shows "по умолчанию" when the default flag is set, otherwise the last
	 	   * '/' segment of the path; when the flag is false the path must be non-null, because
	 	   * split is called on it.
	 	   */
	 	  void refresh()
	 	  {
	 		   String alarmSound_ = alarmSound;
	 		   if (defaultAlarmSound)
	 		   {
	 			 	alarmSound_ = "по умолчанию";
	 		   }
	 		   else
	 		   {
			        // Example: "/sdcard/Music/bell.mp3" splits into ["", "sdcard", "Music",
			        // "bell.mp3"], giving "bell.mp3"; a string with no '/' yields one element and
			        // is shown whole.
			        String[] arr = alarmSound.split("/");
			        if (arr.length>1)
			        {
			        	alarmSound_ = arr[arr.length-1];
			        }
	 		   }
	 		   
	 		  TextView txt = ((TextView)findViewById(R.id.alarmSoundTxt));
	 		  txt.setText(alarmSound_);
	 		  
	 		   String warningSound_ = warningSound;
	 		   if (defaultWarningSound)
	 		   {
	 			 	warningSound_ = "по умолчанию";
	 		   }
	 		   else
	 		   {
			        String[] arr = warningSound.split("/");
			        if (arr.length>1)
			        {
			        	warningSound_ = arr[arr.length-1];
			        }
	 		   }
	 		  
	 		  txt = ((TextView)findViewById(R.id.warningSoundTxt));
	 		  txt.setText(warningSound_);
	 		  
	 		   String infoSound_ = infoSound;
	 		   if (defaultInfoSound)
	 		   {
	 			 	infoSound_ = "по умолчанию";
	 		   }
	 		   else
	 		   {
			        String[] arr = infoSound.split("/");
			        if (arr.length>1)
			        {
			        	infoSound_ = arr[arr.length-1];
			        }
	 		   }
	 		  txt = ((TextView)findViewById(R.id.infoSoundTxt));
	 		  txt.setText(infoSound_);
	 		  
	 	  }
}
