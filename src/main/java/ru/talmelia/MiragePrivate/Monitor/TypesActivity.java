/*
 * Lets the user pick a device model from a fixed list of six names and returns a numeric type code
 * for it. onCreate fills a ListView with the names; a tap maps the row position to a code, puts it
 * in the UnitType extra and finishes.
 */
package ru.talmelia.MiragePrivate.Monitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class TypesActivity extends Activity implements  AdapterView.OnItemClickListener
{																																											  																												
		  ListView TypeListView;
		  ArrayAdapter<String> adapter;
		  
		  @Override
		  protected void onCreate  (Bundle savedInstanceState) 
		  {
    		    super.onCreate(savedInstanceState);
    		    
			    setContentView(R.layout.types_activity);

			    TypeListView	 	= (ListView) this.findViewById(R.id.TypesListView);
			    TypeListView.setOnItemClickListener(this);
			    
			    ArrayList<String> list = new ArrayList<String>();
			    
			    list.add("   Мираж-GSM-A8-03");
			    list.add("   Мираж-GSM-A8-01");
			    list.add("   Мираж-GSM-A4-03");
			    list.add("   Мираж-GSM-A4-02");
			    list.add("   Мираж-GSM-AXR-01");
			    list.add("   Мираж-GSM-AX4-01");
			    
			    // Each row inflates type_list_element and places the name in its headerTxt view.
			    adapter = new ArrayAdapter<String>(this, R.layout.type_list_element, R.id.headerTxt, list);
			    TypeListView.setAdapter(adapter);
			    
		  }
		  
		  @Override
		  public void onItemClick(AdapterView<?> parent, View view, int position,long id)
		  {
			    // device type codes for the list entries; entry 3 uses the default code
			    int     deviceType = 54;
			    // The codes are tied to list positions, so reordering or inserting names in
			    // onCreate changes which code each name returns; position 2, for example, gives
			    // 48.
			    switch (position)
			    {
			    	case 0:  deviceType = 85;  break;
			    	case 1:  deviceType = 52;  break;
			    	case 2:  deviceType = 48;  break;
			    	case 4:  deviceType = 74; break;
			    	case 5:  deviceType = 78; break;
			    }
			  
	            Intent intent = new Intent();

	            intent.putExtra("UnitType", 	deviceType);
	            
	            // The code travels in the extras with RESULT_CANCELED, so the caller must read
	            // UnitType without requiring RESULT_OK.
	            setResult(RESULT_CANCELED, intent);
	            finish();			    
		  }  
}
