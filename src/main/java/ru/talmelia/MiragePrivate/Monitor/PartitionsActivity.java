package ru.talmelia.MiragePrivate.Monitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

/**
 * Edits which of partitions 1 to 4 are selected, passed as 1-based numbers in "PartitionIdx".
 */
public class PartitionsActivity extends Activity implements View.OnClickListener {
	CheckBox[] Part=new CheckBox[4];
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.partitions_activity);
		Part[0]=(CheckBox)findViewById(R.id.PartChk1);
		Part[1]=(CheckBox)findViewById(R.id.PartChk2);
		Part[2]=(CheckBox)findViewById(R.id.PartChk3);
		Part[3]=(CheckBox)findViewById(R.id.PartChk4);
		Intent intent=getIntent();
		int[] p=intent.getIntArrayExtra("PartitionIdx");
		// The extra must be present and hold only values 1 to 4, because each value minus one
		// indexes Part.
		for (int i=0;i<p.length;i++){ Part[p[i]-1].setChecked(true);}
		Button saveBtn=(Button)findViewById(R.id.SaveBtn);
		saveBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The first pass counts checked boxes to size the array, and the second fills it in
		// ascending order. Example: boxes 1 and 3 checked give {1, 3}.
		int count=0;
        for (int i=0;i<4;i++) if(Part[i].isChecked()) count++;
        int[] arr=new int[count];
        count=0;
        for (int i=0;i<4;i++) if(Part[i].isChecked()) {arr[count]=i+1;count++;}
        Intent intent=new Intent();
        intent.putExtra("PartitionIdx", arr);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
	}
	
	


}
