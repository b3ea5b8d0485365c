package ru.talmelia.MiragePrivate.Monitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

/**
 * Edits seven event-filter flags passed in as boolean extras and returns them under the same keys.
 */
public class EventFilterActivity extends Activity implements View.OnClickListener{
CheckBox showAllChk;
CheckBox showTemperatureChk;
CheckBox showBallanceChk;
CheckBox showGuardChk;
CheckBox showAlarmChk;
CheckBox showBreakChk;
CheckBox showRecsChk;
Button saveBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_filter_activity);
		// A missing extra leaves its box unchecked.
		showAllChk=(CheckBox)findViewById(R.id.showAllChk);
		showTemperatureChk=(CheckBox)findViewById(R.id.temperatureChk);
		showBallanceChk=(CheckBox)findViewById(R.id.ballanceChk);
		showGuardChk=(CheckBox)findViewById(R.id.guardChk);
		showAlarmChk=(CheckBox)findViewById(R.id.alarmChk);
		showBreakChk=(CheckBox)findViewById(R.id.breakChk);
		showRecsChk=(CheckBox)findViewById(R.id.recsChk);
		saveBtn=(Button)findViewById(R.id.SaveBtn);
		saveBtn.setOnClickListener(this);
		Intent saveIntent=getIntent(); 
		showAllChk.setChecked(saveIntent.getBooleanExtra("showAll", false));
		showAllChk.setOnClickListener(this);
		showTemperatureChk.setChecked(saveIntent.getBooleanExtra("showTemp", false));
		showTemperatureChk.setOnClickListener(this);
		showBallanceChk.setChecked(saveIntent.getBooleanExtra("showBallance", false));
		showBallanceChk.setOnClickListener(this);
		showGuardChk.setChecked(saveIntent.getBooleanExtra("showGuard", false));
		showGuardChk.setOnClickListener(this);
		showAlarmChk.setChecked(saveIntent.getBooleanExtra("showAlarm", false));
		showAlarmChk.setOnClickListener(this);
		showBreakChk.setChecked(saveIntent.getBooleanExtra("showBreak", false));
		showBreakChk.setOnClickListener(this);
		showRecsChk.setChecked(saveIntent.getBooleanExtra("showRecs", false));
		showRecsChk.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// setChecked does not fire OnClickListener, so the cascades below never re-enter onClick.
		switch(v.getId())
		{
		 // "Show all" forces all six category boxes to match its own new state.
		 case R.id.showAllChk:
			 if (showAllChk.isChecked()){
		showTemperatureChk.setChecked(true);
		showBallanceChk.setChecked(true);
		showGuardChk.setChecked(true);
		showAlarmChk.setChecked(true);
		showBreakChk.setChecked(true);		
		showRecsChk.setChecked(true); }
			 else {
		showTemperatureChk.setChecked(false);
		showBallanceChk.setChecked(false);
		showGuardChk.setChecked(false);
		showAlarmChk.setChecked(false);
		showBreakChk.setChecked(false);		
		showRecsChk.setChecked(false);
			 }
		break;
		// All six category boxes fall through to one handler that re-derives "show all".
		case R.id.temperatureChk:
		
		case R.id.ballanceChk:
			
		case R.id.guardChk:
			
		case R.id.alarmChk:
			
		case R.id.breakChk:
			
		case R.id.recsChk:
			// Non-short-circuit '&' evaluates every box; "show all" ends up checked only when all
			// six are checked.
			boolean isAllChecked=showTemperatureChk.isChecked()&
		showBallanceChk.isChecked()&
		showGuardChk.isChecked()&
		showAlarmChk.isChecked()&
		showBreakChk.isChecked()&
		showRecsChk.isChecked();
			showAllChk.setChecked(isAllChecked); 
			break;
		case R.id.SaveBtn:
			Intent saveIntent=new Intent(); 
			saveIntent.putExtra("showAll", showAllChk.isChecked());
			saveIntent.putExtra("showTemp", showTemperatureChk.isChecked());
			saveIntent.putExtra("showBallance", showBallanceChk.isChecked());
			saveIntent.putExtra("showGuard", showGuardChk.isChecked());
			saveIntent.putExtra("showAlarm", showAlarmChk.isChecked());
			saveIntent.putExtra("showBreak", showBreakChk.isChecked());
			saveIntent.putExtra("showRecs", showRecsChk.isChecked());
			// The result code is RESULT_CANCELED here too; the extras carry the saved filter.
			setResult(Activity.RESULT_CANCELED, saveIntent);
			finish();
			break;	
		}

	}
	
	
	
	
	
}
