/*
 * Shows one partition of a monitored unit as swipeable pages for control, events, monitor and
 * outputs, and passes the user's commands on to MonitorService. onCreate builds the pager and tab
 * strip and then binds to the service. Once connected, the activity registers itself as the
 * service's Listener, and RefreshPartition looks up the partition and pushes it into each fragment
 * whose view already exists. Service callbacks to Refresh, tab clicks and page scrolls all lead
 * back to RefreshPartition. Most commands share one overlay: the user confirms, the command is
 * sent, and a pending view offers a Stop button.
 */
package ru.talmelia.MiragePrivate.Monitor;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class UnitACtivity extends FragmentActivity 
	implements  MonitorService.PrivateListener, View.OnClickListener, UnitControlFrag.OnUnitControlListener,
				UnitEventFrag.OnUnitEventListener, UnitMonitorFrag.OnUnitMonitorListener,
				UnitOutputFrag.OnUnitOutputListener, ViewPager.OnPageChangeListener {

	/**
	 * Unit and partition indices come from the launching intent. Refresh can overwrite them on an
	 * alarm, so they always name the partition currently on screen.
	 */
	long UnitIdx;
	int PartitionIdx;
	boolean hasOutputs;

	/**
	 * Stays null until onServiceConnected runs. Any handler that dereferences it before then
	 * throws.
	 */
	MonitorService Service;
	MonitorService.PrivatePartition Partition;
	Intent intent;
	ServiceConnection sConn;
	/**
	 * Set only by the connection callbacks. onStart, onResume and onDestroy check it before
	 * touching Service.
	 */
	boolean bound = false;
	
	FragmentManager frmMan;
	ViewPager Pager;
	PagerAdapter pagerAdapter;
	
	UnitControlFrag ControlFrame;
	UnitOutputFrag OutputFrame;
	UnitEventFrag EventFrame;
	UnitMonitorFrag MonitorFrame;
	
	View ControlTab;
	View OutputTab;
	View EventsTab;
	View MonitorTab;
	
	View ControlTabLight;
	View OutputTabLight;
	View EventsTabLight;
	View MonitorTabLight;
	
	LinearLayout ModalFrame;
	
	int CurrentTab = 0;
	
	/**
	 * Starts at -1 so that the first onPageScrolled call, at position 0 or above, always differs
	 * and triggers a tab highlight and refresh.
	 */
	int PageInView = -1;
	
    /**
     * The whole setup is wrapped in one catch that only logs. A missing view or failed bind leaves
     * the activity partly initialised instead of crashing it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d("---", "UnitActivity onCreate enter");
    	try {
	    	super.onCreate(savedInstanceState);
	        setContentView(R.layout.unit_activity);
	        
	        // Hides the parent of the platform title view, when the window has one, so only the
	        // layout's own header shows.
	        View titleView = getWindow().findViewById(android.R.id.title);
	        if (titleView != null)
	        {
	            View parent = (View)titleView.getParent();
	            if (parent != null)
	                parent.setVisibility(View.GONE);
	        }
	        
	        Intent intent = getIntent();
	        // Missing extras fall back to unit 0, partition 0, no outputs and the control page.
	        UnitIdx = intent.getLongExtra("UnitIdx", 0);
	        PartitionIdx = intent.getIntExtra("PartitionIdx", 0);
	        hasOutputs = intent.getBooleanExtra("hasOutputs", false);	
	        boolean showEvents = intent.getBooleanExtra("ShowEvents", false);	
	        		
	        Pager = (ViewPager)findViewById(R.id.Pager);
	        Pager.setOnPageChangeListener(this);
	        
	        ControlTab = findViewById(R.id.ControlTab);
	        EventsTab = findViewById(R.id.EventsTab);
	        MonitorTab = findViewById(R.id.MonitorTab);
	        OutputTab = findViewById(R.id.OutputTab);
	    
	        ControlTab.setOnClickListener(this);
	        EventsTab.setOnClickListener(this);
	        MonitorTab.setOnClickListener(this);
	        OutputTab.setOnClickListener(this);
	        
	        ControlTabLight = findViewById(R.id.ControlTabLight);
	        EventsTabLight = findViewById(R.id.EventsTabLight);
	        MonitorTabLight = findViewById(R.id.MonitorTabLight);
	        OutputTabLight = findViewById(R.id.OutputTabLight);
	        
	        ModalFrame = (LinearLayout)findViewById(R.id.ModalFrame);
	        ModalFrame.setVisibility(View.GONE);
	        
	        frmMan = getSupportFragmentManager();

	        ControlFrame = new UnitControlFrag();
	        EventFrame = new UnitEventFrag();
	        MonitorFrame = new UnitMonitorFrag();
	        OutputFrame = new UnitOutputFrag();
	        
	        pagerAdapter = new PagerAdapter(frmMan);
	        pagerAdapter.Pages[0] = ControlFrame;
	        pagerAdapter.Pages[1] = EventFrame;
	        pagerAdapter.Pages[2] = MonitorFrame;
	        pagerAdapter.Pages[3] = OutputFrame;
	        // Page count follows the partition and the output flag. With PartitionIdx 1 and
	        // hasOutputs false there are 3 pages (no outputs page). Any PartitionIdx other than 1
	        // gives 2 pages (control and events). With PartitionIdx 1 and hasOutputs true the
	        // adapter keeps its default of 4.
	        if (hasOutputs == false && PartitionIdx == 1)
	        	pagerAdapter.AllowedPages = 3;
	        else
	        if (PartitionIdx != 1)
	        	pagerAdapter.AllowedPages = 2;
	        Pager.setAdapter(pagerAdapter);
	        // The pager page and the tab light are set separately here, because the pager listener
	        // only updates the light once scrolling callbacks arrive.
	        Pager.setCurrentItem(showEvents ? 1 : 0);
	        
	       
	        if (showEvents)
	        	ShowTab(1);
	        else
	        	ShowTab(0);
	        
	        
	        // Binding is asynchronous, so Service stays null until onServiceConnected runs.
	        // RefreshPartition must not be called before then.
	        BindToService();
    	} catch (Exception e) {
    		// The exception itself is dropped; only a fixed tag and message are logged.
    		Log.d("Alarma","Alarma");
    	}
        Log.d("---", "UnitActivity onCreate leave");
    }
    
    /**
     * Turns the shared overlay into a yes/no prompt. One listener serves both buttons, so callers
     * branch on the clicked view's id.
     */
    public void ShowModalFrame(String message, View.OnClickListener listener) {
    	ModalFrame.setVisibility(View.VISIBLE);
    	ModalFrame.findViewById(R.id.ProgressBar).setVisibility(View.GONE);
    	((TextView)ModalFrame.findViewById(R.id.ProgressTxt)).setText(message);
    	ModalFrame.findViewById(R.id.YesBtn).setVisibility(View.VISIBLE);    	
    	ModalFrame.findViewById(R.id.NoBtn).setVisibility(View.VISIBLE);
    	ModalFrame.findViewById(R.id.YesBtn).setOnClickListener(listener);
    	ModalFrame.findViewById(R.id.NoBtn).setOnClickListener(listener);    	
    	ModalFrame.findViewById(R.id.StopOperationBtn).setVisibility(View.GONE);   	
    }
    
    /**
     * Turns the same overlay into a progress view with only a Stop button. This replaces any
     * yes/no prompt that was showing.
     */
    public void ShowPendingFrame(String message, View.OnClickListener listener) {
    	ModalFrame.setVisibility(View.VISIBLE);
    	ModalFrame.findViewById(R.id.ProgressBar).setVisibility(View.VISIBLE);
    	((TextView)ModalFrame.findViewById(R.id.ProgressTxt)).setText(message);
    	ModalFrame.findViewById(R.id.YesBtn).setVisibility(View.GONE);    	
    	ModalFrame.findViewById(R.id.NoBtn).setVisibility(View.GONE);
    	ModalFrame.findViewById(R.id.StopOperationBtn).setVisibility(View.VISIBLE);
    	ModalFrame.findViewById(R.id.StopOperationBtn).setOnClickListener(listener);   	
    }   

    /**
     * Back closes things in order: first a yes/no prompt, then the event fragment's button row,
     * and only then the activity. A pending overlay, whose Yes button is hidden, does not stop
     * back from leaving.
     */
    @Override
    public void onBackPressed() {
    	if (ModalFrame.getVisibility() == View.VISIBLE && ModalFrame.findViewById(R.id.YesBtn).getVisibility() == View.VISIBLE) {
    		ModalFrame.setVisibility(View.GONE);
    		return;
    	}
    	
    	if (EventFrame.ButtonsLayout != null && EventFrame.ButtonsLayout.getVisibility() == View.VISIBLE)
    	{
    		EventFrame.ButtonsLayout.setVisibility(View.GONE);
    		return;
    	}      	
    	
    	super.onBackPressed();
    }
    
    /**
     * Resets all four tab lights to one base colour and then colours only the chosen one. Any
     * index outside 0 to 3 leaves every light in the base colour.
     */
    public void ShowTab(int n) {
    	ControlTabLight.setBackgroundColor(0xFFEEEEEE);
    	EventsTabLight.setBackgroundColor(0xFFEEEEEE);
    	MonitorTabLight.setBackgroundColor(0xFFEEEEEE);
    	OutputTabLight.setBackgroundColor(0xFFEEEEEE);	    
    	
    	switch (n) {
    		case 0:
    			ControlTabLight.setBackgroundColor(0xFFF94712);
    			break;
    		case 1:
    			EventsTabLight.setBackgroundColor(0xFFF94712);
    			break;
    		case 2:
    			MonitorTabLight.setBackgroundColor(0xFFF94712);
    			break;
    		case 3:
    			OutputTabLight.setBackgroundColor(0xFFF94712);
    			break;
    	}
    }

    /**
     * Looks the partition up again from the service on each call, so the data is always the
     * service's current object. Service must already be bound, or this throws.
     */
    public void RefreshPartition() {
    	Partition = Service.getPartitionByInnerIdx(Service.getUnitByInnerIdx(UnitIdx), PartitionIdx);
    	// A fragment's view is null until the pager has created it. Pages not yet built are
    	// skipped and get their data on a later refresh, for example from onPageScrolled.
    	if (ControlFrame.getView() != null) {
	        ControlFrame.Init(Partition);
	        ControlFrame.Refresh();
    	} 
    	
    	if (EventFrame.getView() != null) {
	        EventFrame.Init(Partition);
	        EventFrame.Refresh();
    	}
    	
    	
    	// Only partition index 1 has monitor and output pages. Any other partition hides both tabs
    	// and their lights.
    	if (Partition.Idx == 1) 
    	{
        	if (MonitorFrame.getView() != null) {
    	        MonitorFrame.Init(Partition);
    	        MonitorFrame.Refresh();
        	} 
        	
        	// A unit reporting zero outputs hides the output tab even on partition 1. The pager's
        	// page count set in onCreate is not changed by this.
        	if (Partition.Idx==1 && Partition.Unit.getOutputCount() == 0) {
        		OutputTab.setVisibility(View.GONE);
            	OutputTabLight.setVisibility(View.GONE);
        	}
        	else {
        		if (OutputFrame.getView() != null) {
        	        OutputFrame.Init(Partition);
        	        OutputFrame.Refresh();
            	}        		
        	}
    	}
    	else
    	{
    		MonitorTab.setVisibility(View.GONE);
    		MonitorTabLight.setVisibility(View.GONE);
    		OutputTab.setVisibility(View.GONE);
    		OutputTabLight.setVisibility(View.GONE);
    	}
    	
    	// When the partition is still waiting on a sent disarm, arm or refresh, the pending
    	// overlay is shown again. It reappears after rotation or re-entry; otherwise any overlay
    	// is cleared.
    	if (Partition.guardState == MonitorService.GuardState.DisarmSent ||
    		Partition.guardState == MonitorService.GuardState.OnDutySent ||
    		Partition.guardState == MonitorService.GuardState.Refresh) {
    		ShowPendingFrame("Выполняется", new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (view.getId()==R.id.StopOperationBtn) {
						// Stop abandons the wait locally by restoring the guard state saved before
						// the command was sent.
						Partition.guardState = Partition.PendingGuardState;
						ModalFrame.setVisibility(View.GONE);
						ControlFrame.Refresh();
					}
				}
			});
    	} else
    		ModalFrame.setVisibility(View.GONE);
    	
    	
  		((TextView)findViewById(R.id.headerTxt)).setText(Partition.Object.Name);
    }
    
	/**
	 * On a fresh launch bound is still false here, because binding completes later. The first
	 * refresh then comes from onServiceConnected instead.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (bound) {
			RefreshPartition();
			Service.Listener = this;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bound) {
			RefreshPartition();
			Service.Listener = this;
		}
	}

	/**
	 * The listener is cleared only while it still points to this activity, so an activity that has
	 * since taken it over keeps receiving callbacks.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bound) {
			if (Service.Listener == this)
				Service.Listener = null;
			unbindService(sConn);
		}
	}
	
	/**
	 * The service is started before binding because the bind uses no auto-create flag. Starting it
	 * also keeps the service running after this activity unbinds.
	 */
	protected void BindToService() {
		intent = new Intent(this, MonitorService.class);
		
        sConn = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				try {
					Service = ((MonitorService.ListenerBinder) binder).getService();
					// bound is set before the refresh so that onStart and onResume also refresh
					// once the connection exists. An exception in RefreshPartition here is swallowed.
					bound = true;
					Service.Listener = UnitACtivity.this;
					RefreshPartition();
				} catch (Exception e) {}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the flag is reset. Service and Partition keep their last values.
				bound = false;
			}
		};

        startService(intent);
		if (bindService(intent, sConn, 0))
			Log.d("---", "Started and binded");
		else
			Log.d("---", "Service start error");
	}

	/**
	 * Service callback for any partition. Bit 1 or bit 2 of the alarm state forces a switch to
	 * that partition's events page. Other updates are ignored unless they belong to the unit on
	 * screen. Exceptions, such as those from a null Service, are only logged.
	 */
	@Override
	public void Refresh(MonitorService.PrivatePartition p) {
		try {
			// on alarm switch to the alarming partition and show its events
			if ((p.getAlarmState() & 1) != 0 ||
				(p.getAlarmState() & 2 ) != 0)
			{
				// Adopting the alarming partition's indices makes the unit check below pass.
				// RefreshPartition then shows that partition even if another unit was on screen.
				UnitIdx = p.Unit.Idx;
				PartitionIdx = p.Idx;
				Partition = p;
				ShowTab(1);
				Pager.setCurrentItem(1);
			}		
			if (p.Unit.Idx != UnitIdx)
				return;
					
			RefreshPartition();
		} catch (Exception e) {
    		Log.d("Alarma","Alarma");
    	}
	}		

	/**
	 * Tab taps set the light directly and move the pager. The resulting scroll callbacks then run
	 * ShowTab again and refresh.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ControlTab:
			ShowTab(0);
			Pager.setCurrentItem(0);
			break;
		case R.id.EventsTab:
			ShowTab(1);
			Pager.setCurrentItem(1);
			break;
		case R.id.MonitorTab:
			ShowTab(2);
			Pager.setCurrentItem(2);
			break;
		case R.id.OutputTab:
			ShowTab(3);
			Pager.setCurrentItem(3);
			break;
		}
		
		
	}

	/**
	 * Every guard command follows the same steps. Yes saves the current guard state as
	 * PendingGuardState, sends the command and switches to the pending overlay, where Stop
	 * restores the saved state. Any other button just hides the overlay.
	 */
	@Override
	public void OnRefreshState() {
		ShowModalFrame("Обновить\nсостояние\nконтроллера?", 
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.YesBtn) {
						Partition.PendingGuardState = Partition.guardState;
						Service.SendRefresh(Partition);
						
            			ShowPendingFrame("Выполняется", new View.OnClickListener() {
            				@Override
            				public void onClick(View view) {
            					if (view.getId() == R.id.StopOperationBtn) {
            						Partition.guardState = Partition.PendingGuardState;
            						ModalFrame.setVisibility(View.GONE);
            						ControlFrame.Refresh();
            					}
            				}
            			});
            		}
					else
						ModalFrame.setVisibility(View.GONE);
				}
		});
    }

	/**
	 * Asks for confirmation and then sends the arm command through the same confirm, send and
	 * pending steps as OnRefreshState.
	 */
	@Override
	public void OnGuard() {
		ShowModalFrame("Поставить на охрану?", 
    		new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (v.getId() == R.id.YesBtn) {
    					Partition.PendingGuardState = Partition.guardState;
    					Service.SendGuard(Partition);
    					
    	    			ShowPendingFrame("Выполняется", new View.OnClickListener() {
    	    				@Override
    	    				public void onClick(View view) {
    	    					if (view.getId() == R.id.StopOperationBtn) {
    	    						Partition.guardState = Partition.PendingGuardState;
    	    						ModalFrame.setVisibility(View.GONE);
    	    						ControlFrame.Refresh();
    	    					}
    	    				}
    	    			});
    	    		}
    				else
    					ModalFrame.setVisibility(View.GONE);
    			}
    		});
	}

	/**
	 * Asks for confirmation and then sends the disarm command with the same saved-state and Stop
	 * handling as OnGuard.
	 */
	@Override
	public void OnDisarm() {
		ShowModalFrame("Снять с охраны?", 
    		new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (v.getId() == R.id.YesBtn) {
    					Partition.PendingGuardState = Partition.guardState;
    					Service.SendDisarm(Partition);
    					
    	    			ShowPendingFrame("Выполняется", new View.OnClickListener() {
    	    				@Override
    	    				public void onClick(View view) {
    	    					if (view.getId() == R.id.StopOperationBtn) {
    	    						Partition.guardState = Partition.PendingGuardState;
    	    						ModalFrame.setVisibility(View.GONE);
    	    						ControlFrame.Refresh();
    	    					}
    	    				}
    	    			});
    	    		}
    				else
    					ModalFrame.setVisibility(View.GONE);
    			}
    		});		
	}

	/**
	 * Unlike the other prompts, both buttons end by hiding the overlay. Only Yes tries to dial.
	 */
	@Override
	public void OnCall() {
		ShowModalFrame("Совершить звонок на прибор?", 
        		new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				if (v.getId() == R.id.YesBtn) {
        					String phone = Partition.Unit.GetPhone();
        					// An empty phone string shows a toast and dials nothing.
        					if (phone.equals("")) {
            					Toast.makeText(UnitACtivity.this, 
            							"Не указаны номера телефонов", 
            							Toast.LENGTH_LONG).show();        						
        					} else {
        						
	        					// Opens the dialer with the trimmed, URI-encoded number rather
	        					// than placing the call. The new-task flag starts it outside this
	        					// activity's task.
	        					Intent i = new Intent("android.intent.action.DIAL");
	        					i.setData(Uri.parse("tel:"+Uri.encode(phone.trim())));
	        					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	                startActivity(i);

        					}
        				}
        				
        				ModalFrame.setVisibility(View.GONE);
        			}
        		});   				
	}
	
	/**
	 * Reads the last GPRS settings from private preferences, falling back to port 8088 and
	 * duration 60, and opens the GPRS screen. Request code 1 matches the branch in
	 * onActivityResult.
	 */
	@Override
	public void OnGPRS() {
		SharedPreferences prefs = getSharedPreferences("ru.talmelia.MiragePrivate.Monitor", MODE_PRIVATE);
		String gprsAddress = "";
		int gprsPort = 8088;
		int gprsDuration = 60;

		// A stored value of the wrong type makes a getter throw. The catch keeps whatever defaults
		// or values were already read.
		try {
			gprsAddress = prefs.getString("gprsAddress", "");
			gprsPort = prefs.getInt("gprsPort", 8088);
			gprsDuration = prefs.getInt("gprsDuration", 60);
		} catch (Exception e) {}
		
		Intent i = new Intent(this, GPRSConnectACtivity.class);
		i.putExtra("gprsAddress", gprsAddress);
		i.putExtra("gprsPort", gprsPort);
		i.putExtra("gprsDuration", gprsDuration);
		startActivityForResult(i, 1);
	}
	
    /**
     * Both branches run only when a result intent is returned, and only when the result code is
     * RESULT_CANCELED.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (data == null) return;
    	
        if (requestCode == 1) {
            if (resultCode == RESULT_CANCELED) {
                String gprsAddress = data.getStringExtra("gprsAddress");
                int gprsPort = data.getIntExtra("gprsPort", 8088);
                int gprsDuration = data.getIntExtra("gprsDuration", 60);
                
                SharedPreferences.Editor ed = getSharedPreferences("ru.talmelia.MiragePrivate.Monitor", MODE_PRIVATE).edit();
                ed.putString("gprsAddress", gprsAddress);
                ed.putInt("gprsPort", gprsPort);
                ed.putInt("gprsDuration", gprsDuration);
                ed.commit();

            	// The settings are saved before the connect command is sent, so the next OnGPRS
            	// call offers the same values.
            	Service.SendConnectGPRS(Partition.Unit, gprsAddress, gprsPort, gprsDuration);
           }
        }
        
        // Applies the event filter flags chosen in EventFilterActivity. Any flag missing from the
        // result defaults to true. The flags are saved through the service and the pages redrawn.
        if (requestCode == 101) {
            if (resultCode == RESULT_CANCELED) {
            	Service.event_showAll = data.getBooleanExtra("showAll", true);
            	Service.event_showTemp = data.getBooleanExtra("showTemp", true);
            	Service.event_showBallance = data.getBooleanExtra("showBallance", true);
            	Service.event_showGuard = data.getBooleanExtra("showGuard", true);
            	Service.event_showAlarm = data.getBooleanExtra("showAlarm", true);
            	Service.event_showBreak = data.getBooleanExtra("showBreak", true);
            	Service.event_showRecs = data.getBooleanExtra("showRecs", true);
            	Service.SavePrefs();
            	RefreshPartition();
           }
        }

    }	
	
	/**
	 * Sends the service's current filter flags as extras, so the filter screen opens with them.
	 * Request code 101 links the returned values to onActivityResult.
	 */
	@Override
	public void ShowEventFilter() {
        Intent intent = new Intent(this, EventFilterActivity.class);
        intent.putExtra("showAll", Service.event_showAll);
        intent.putExtra("showTemp", Service.event_showTemp);
        intent.putExtra("showBallance", Service.event_showBallance);
        intent.putExtra("showGuard", Service.event_showGuard);
        intent.putExtra("showAlarm", Service.event_showAlarm);
        intent.putExtra("showBreak", Service.event_showBreak);
        intent.putExtra("showRecs", Service.event_showRecs);
        startActivityForResult(intent, 101);	
	}

	/**
	 * Clears the unit's events for this partition's index and redraws only the events page.
	 */
	@Override
	public void OnCleanEvents() {
		ShowModalFrame("Удалить события?", 
				new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (v.getId() == R.id.YesBtn) {
    					Partition.Unit.ClearEvents(Partition.Idx);
    					EventFrame.Refresh();
        				ModalFrame.setVisibility(View.GONE);
    				} else
        				ModalFrame.setVisibility(View.GONE);
    			}
    		});   		
		
	}

	/**
	 * Empties the partition's measurement list in place and then does a full refresh, so every
	 * page drops the old readings.
	 */
	@Override
	public void OnCleanMeasures() {
		ShowModalFrame("Очистить показания температуры?", 
        		new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				if (v.getId() == R.id.YesBtn) {
        					Partition.Measures.clear();
        					RefreshPartition();
            				ModalFrame.setVisibility(View.GONE);
        				} else
            				ModalFrame.setVisibility(View.GONE);
        			}
        		});   				
		
	}
	
	/**
	 * Each selected flag sends its own request to the unit, so one confirmation may send up to
	 * four commands. If none is selected, nothing is sent but the pending overlay still appears.
	 * Its Stop only hides the overlay and does not restore the guard state.
	 */
	@Override
	public void OnRefreshMeasures(final boolean tempSelected, final boolean ballanceSelected, final boolean powerSelected, final boolean tamperSelected) {
		ShowModalFrame("Обновить значения?", 
        		new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				if (v.getId() == R.id.YesBtn) {
        					Partition.PendingGuardState = Partition.guardState;
        					if (ballanceSelected)
        						Service.SendGetBalance(Partition.Unit);
        					if (powerSelected)
        						Service.SendGetPower(Partition.Unit);
        					if (tamperSelected)
        						Service.SendGetTamper(Partition.Unit);
        					if (tempSelected)
        						Service.SendGetTemperature(Partition.Unit);
            				ModalFrame.setVisibility(View.GONE);
	    	    			// The yes/no overlay is hidden and then reopened as the pending view.
	    	    			// Both calls act on the same ModalFrame.
	    	    			ShowPendingFrame("Выполняется", new View.OnClickListener() {
	    	    				@Override
	    	    				public void onClick(View view) {
	    	    					if (view.getId() == R.id.StopOperationBtn)
	    	    						ModalFrame.setVisibility(View.GONE);
	    	    				}
	    	    			});            					
        				} else
            				ModalFrame.setVisibility(View.GONE);
        			}
        		});   		
	}	

	/**
	 * Uses a system dialog instead of the shared overlay, so it can appear while the overlay is
	 * showing. Deleting removes the event by index and refreshes all pages.
	 */
	@Override
	public void DeleteEvent(final int EventIdx) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(UnitACtivity.this);
    	builder.setTitle("Удаление");
    	builder.setMessage("Удалить событие?");
    	builder.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Partition.Unit.RemoveEvents(Partition.Idx, EventIdx);
				RefreshPartition();
				dialog.dismiss();
			}
    	});
    	builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
    	});
    	builder.create().show();
	}
	
	/**
	 * Marks the activity's current Partition field as handled and saves its states.
	 */
	@Override
	public void HandleAllEvents(final MonitorService.PrivatePartition partition) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(UnitACtivity.this);
    	builder.setTitle("Обработка");
    	builder.setMessage("Обработать все события?");
    	builder.setPositiveButton("Обработать", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Partition.Handled = true;
				Partition.saveStates();
				dialog.dismiss();
			}
    	});
    	builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
    	});
    	builder.create().show();
	}

	/**
	 * Serves the pages from a fixed array filled in onCreate. The pager therefore shows the very
	 * fragment objects the activity refreshes.
	 */
	class PagerAdapter extends FragmentStatePagerAdapter {
		
		/**
		 * Always four slots. Which of them can be reached depends on AllowedPages.
		 */
		public Fragment [] Pages = new Fragment[4];
		public int AllowedPages = 4;
		
		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}
	
		@Override
		public Fragment getItem(int position) {
			
			// Called only for positions below getCount, so with AllowedPages 2 the monitor and
			// output fragments are never requested.
			return Pages[position];
		}
	
		@Override
		public int getCount() {
			return AllowedPages;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
			Log.d("---", "ScrollStateChanged " + state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		Log.d("---", "PageScrolled " + position + ", " + positionOffset + ", " + positionOffsetPixels);
		try {
			// onPageScrolled fires many times per drag with position as the leftmost visible page.
			// The check makes the tab light and the refresh run once per page change.
			// RefreshPartition fails while unbound, and that failure is caught here.
			if (PageInView != position) {
				ShowTab(position);
				RefreshPartition();
				PageInView = position;
			}
		} catch (Exception e) {
			Log.d("---", "aaaaa");
		}
		Log.d("---", "PageScrolled leave");
	}

	/**
	 * Only logs. Tab highlighting and refresh on page change happen in onPageScrolled.
	 */
	@Override
	public void onPageSelected(int position) {
		Log.d("---", "PageSelected " + position);
	}

	/**
	 * Asks the unit for its output states. Stop on the pending overlay only hides it.
	 */
	@Override
	public void OnRefreshOutputs() {
		ShowModalFrame("Обновить состояния выходов?", 
        		new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				if (v.getId() == R.id.YesBtn) {
        					
        					Partition.PendingGuardState = Partition.guardState;
        					// Sent only to the unit. The guard state saved above is what a later
        					// pending-state Stop in RefreshPartition would restore.
        					Service.SendGetOutputStates(Partition.Unit);
	    	    			ModalFrame.setVisibility(View.GONE);
	    	    			ShowPendingFrame("Выполняется", new View.OnClickListener() {
	    	    				@Override
	    	    				public void onClick(View view) {
	    	    					if (view.getId() == R.id.StopOperationBtn)
	    	    						ModalFrame.setVisibility(View.GONE);
	    	    				}
	    	    			});            					
        				} else
            				ModalFrame.setVisibility(View.GONE);
        			}
        		});   						
	}

	/**
	 * idx is the zero-based row from the outputs page. The command takes a one-based number, so
	 * row 0 switches output 1.
	 */
	@Override
	public void OnOutputOn(final int idx) {
		ShowModalFrame("Включить выход?", 
        		new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				if (v.getId() == R.id.YesBtn) {
        					
        					Partition.PendingGuardState = Partition.guardState;
        					// unit type 48 uses its own output command
        					if (Partition.Unit.Type == 48)
        						Service.SendOutputOnA4_03(Partition.Unit, idx + 1);
        					else
        						Service.SendOutputOn(Partition.Unit, idx + 1);
        					
	    	    			// The confirmation is hidden and the pending view is shown until Stop
	    	    			// is pressed or a later refresh clears the overlay.
	    	    			ModalFrame.setVisibility(View.GONE);
	    	    			ShowPendingFrame("Выполняется", new View.OnClickListener() {
	    	    				@Override
	    	    				public void onClick(View view) {
	    	    					if (view.getId() == R.id.StopOperationBtn)
	    	    						ModalFrame.setVisibility(View.GONE);
	    	    				}
	    	    			});            					
        				} else
            				ModalFrame.setVisibility(View.GONE);
        			}
        		});   						
	}

	@Override
	public void OnOutputOff(final int idx) {
		ShowModalFrame("Выключить выход?", 
        		new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				if (v.getId() == R.id.YesBtn) {
        					
        					Partition.PendingGuardState = Partition.guardState;
        					// unit type 48 uses its own output command
        					if (Partition.Unit.Type == 48)
        						Service.SendOutputOffA4_03(Partition.Unit, idx + 1);
        					else
        						Service.SendOutputOff(Partition.Unit, idx + 1);
	    	    			ModalFrame.setVisibility(View.GONE);
	    	    			ShowPendingFrame("Выполняется", new View.OnClickListener() {
	    	    				@Override
	    	    				public void onClick(View view) {
	    	    					if (view.getId() == R.id.StopOperationBtn)
	    	    						ModalFrame.setVisibility(View.GONE);
	    	    				}
	    	    			});            					
        				} else
            				ModalFrame.setVisibility(View.GONE);
        			}
        		});   						
	}

}
