package ru.talmelia.MiragePrivate.Monitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Edits the GPRS address, port and duration. Defaults are port 8088 and duration 60 when the
 * caller omits them.
 */
public class GPRSConnectACtivity extends Activity implements View.OnClickListener {
	Button connectBtn;
	EditText addressEdt;
	EditText portEdt;
	EditText timeEdt;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gprs_connect_activity);
		addressEdt=(EditText)findViewById(R.id.AddressEdt);
		portEdt=(EditText)findViewById(R.id.PortEdt);
		timeEdt=(EditText)findViewById(R.id.DurationEdt);
		connectBtn=(Button)findViewById(R.id.ConnectBtn);
		connectBtn.setOnClickListener(this);
		Intent intent=getIntent();
		addressEdt.setText(intent.getStringExtra("gprsAddress"));
		portEdt.setText(Integer.toString(intent.getIntExtra("gprsPort", 8088)));
		timeEdt.setText(Integer.toString(intent.getIntExtra("gprsDuration", 60)));
	}
	@Override
	public void onClick(View v) {
		// Checks run in order: address, then port, then duration. The first failure shows a toast
		// and keeps the screen open without a result.
		Intent intent=new Intent();
		intent.putExtra("gprsAddress",addressEdt.getText().toString());
		if (addressEdt.getText().toString().equals("")) {
			Toast.makeText(this, "Не задан адрес подключения", Toast.LENGTH_SHORT).show();
			return;
		}
		int port;
		// parseInt throws on empty text, non-digits or values outside int range, and each case is
		// reported as a format error.
		try{ port=Integer.parseInt(portEdt.getText().toString());
			  intent.putExtra("gprsPort", port);
		} catch(Exception e){Toast.makeText(this, "Ошибка в формате порта", Toast.LENGTH_SHORT).show();return; }
		int seconds;
		try{ seconds=Integer.parseInt(timeEdt.getText().toString());
		intent.putExtra("gprsDuration", seconds);
		} catch(Exception e){Toast.makeText(this, "Ошибка в формате времени подключения", Toast.LENGTH_SHORT).show(); return;}
		// All three values go back only after every check passes.
		setResult(Activity.RESULT_CANCELED,intent);
		finish();
	}
}
