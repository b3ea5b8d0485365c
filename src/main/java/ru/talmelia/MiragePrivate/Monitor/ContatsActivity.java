package ru.talmelia.MiragePrivate.Monitor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lets the user pick a phone contact and returns its digits as the "PhoneNumber" extra.
 */
public class ContatsActivity extends Activity implements AdapterView.OnItemClickListener {
	ListView contactsList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contats_activity);
		// Request code 2 must match the case handled in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.READ_CONTACTS)== PackageManager.PERMISSION_GRANTED)
			getContactsList();	
			else
				{ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.READ_CONTACTS},2);
				}
	
	}
	
	/**
	 * Each row is "name\r\nnumber", or "\r\nnumber" when the name equals the number. After
	 * sorting, those bare-number rows come first because '\r' sorts before letters and digits.
	 */
	private void getContactsList(){
		contactsList = (ListView)findViewById(R.id.contactList);
		ArrayList<String> phoneList=new ArrayList<String>();
		ArrayAdapter<String> phoneAdapter;
		Cursor localCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,null,null,null);
		while(localCursor.moveToNext()){ 
		String name = localCursor.getString(localCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		String pnumber = localCursor.getString(localCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		if (name.equals(pnumber)) phoneList.add("\r\n"+name);
		else phoneList.add(name+"\r\n"+pnumber);
		}
		Collections.sort(phoneList);
		phoneAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, phoneList);
		contactsList.setAdapter(phoneAdapter);
		contactsList.setOnItemClickListener(this);
		// The list is disabled so the placeholder text can never reach onItemClick and be parsed
		// as a number.
		if (phoneList.size()==0)
		{
			phoneList.add("Список контактов с номерами телефона пуст");
			contactsList.setEnabled(false);
		}
		

	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Takes the text after the first "\r\n" and keeps only digits and '+'. Example:
		// "Home\r\n+7 (900) 123-45-67" gives "+79001234567".
		String phoneStr=(String)contactsList.getItemAtPosition(position);
		int lpos=phoneStr.indexOf("\r\n");
		phoneStr=phoneStr.substring(lpos+2);
		phoneStr=phoneStr.replaceAll("[^0-9+]","");	
		Intent intent=new Intent();
		intent.putExtra("PhoneNumber",phoneStr);
		// The result code is RESULT_CANCELED even on a pick; the caller gets the number only from
		// the extra.
		setResult(Activity.RESULT_CANCELED,intent);
		finish();
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					getContactsList();

				} else {
					Toast.makeText(this, "Отстутствует разрешение на доступ к контактам", Toast.LENGTH_SHORT ).show();
				}
				return;
			}
			default:break;

		}
	}


}
