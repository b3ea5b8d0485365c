/*
 * Shows the alarm units held by MonitorService as a list in which each unit row carries up to four
 * partition tiles, and lets the user add, edit, remove and command them. onCreate builds the list
 * and buttons, starts and binds the service, and schedules a one-second timer that restyles
 * highlighted tiles. Once onServiceConnected runs, the activity registers itself as the service's
 * Listener, so Refresh calls from the service reload the list. A long click on a tile stores its
 * partition in SelectedPartition and shows the button panel, whose actions act on that partition.
 * Edit, add and settings screens report back through onActivityResult, which writes their data
 * into the service and saves it.
 */
package ru.talmelia.MiragePrivate.Monitor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.talmelia.MiragePrivate.Monitor.MonitorService.PrivateComm;
import ru.talmelia.MiragePrivate.Monitor.MonitorService.PrivateListener;
import ru.talmelia.MiragePrivate.Monitor.MonitorService.PrivateOC;
import ru.talmelia.MiragePrivate.Monitor.MonitorService.PrivatePartition;
import ru.talmelia.MiragePrivate.Monitor.MonitorService.PrivateUnit;

/**
 * Serves as the service's PrivateListener and as the click and long-click listener both for the
 * panel buttons and for every tile built by UnitArrayAdapter. onClick tells them apart by view id,
 * and the handlers for tiles read the partition stored in the tile's tag.
 */
public class MainActivity extends Activity implements PrivateListener, View.OnLongClickListener, View.OnClickListener
{

    /**
     * Adapter over Units. Its getView builds one row per unit and attaches this activity's
     * listeners to each tile.
     */
    UnitArrayAdapter UnitAdapter;
    /**
     * Backing list of the adapter. RefreshUnitList clears and refills this same object instead of
     * replacing it, so the adapter keeps pointing at the live data.
     */
    ArrayList<PrivateUnit> Units;

    /**
     * Buttons of the ButtonsLayout panel. onLongClick shows the panel, and onClick hides it again
     * after any click.
     */
    Button ResetBtn, RefreshBtn, EditBtn, RemoveBtn, OnGuradBtn, DisarmBtn;

    ListView UnitList;

    /**
     * Held as plain View because only a click listener is ever set on them.
     */
    View AddBtn, SettBtn;

    /**
     * Set true in onServiceConnected and false in onServiceDisconnected. onStart, onResume and
     * onDestroy test it before touching Service, which is null until the first connection.
     */
    boolean bound = false;

    /**
     * Shared by BindToService and NavigateToSettings. onActivityResult and the tile click build
     * their own local intents.
     */
    Intent intent;
    /**
     * Reference to the bound service, set in onServiceConnected. Most handlers in this class
     * dereference it, so they rely on the binding having completed.
     */
    MonitorService Service;
    /**
     * Kept as a field so onDestroy can pass the same connection to unbindService.
     */
    ServiceConnection sConn;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which look up its views.
        setContentView(R.layout.activity_main);

        // Hides the window's standard title bar when the theme provides one. findViewById returns
        // null when there is none, which is why both the title view and its parent are checked.
        View titleView = getWindow().findViewById(android.R.id.title);
        if (titleView != null) {
            View parentTitleBar = (View) titleView.getParent();
            if (parentTitleBar != null) {
                parentTitleBar.setVisibility(View.GONE);
            }
        }

        Units = new ArrayList<>();

        // The adapter takes the Units list itself, so later changes made by RefreshUnitList show
        // up after notifyDataSetChanged.
        UnitAdapter = new UnitArrayAdapter(this, R.layout.unit_list_element, Units);
        // The adapter hands these listeners to every tile it builds, so tile clicks land in this
        // activity's onClick and onLongClick.
        UnitAdapter.ClickListener = this;
        UnitAdapter.LongListener = this;

        UnitList = (ListView) findViewById(R.id.UnitList);
        UnitList.setAdapter(UnitAdapter);

        AddBtn = findViewById(R.id.AddBtn);
        SettBtn = findViewById(R.id.SettBtn);

        OnGuradBtn = (Button) findViewById(R.id.OnGuardBtn);
        DisarmBtn = (Button) findViewById(R.id.DisarmBtn);
        RefreshBtn = (Button) findViewById(R.id.RefreshBtn);
        ResetBtn = (Button) findViewById(R.id.ResetBtn);

        EditBtn = (Button) findViewById(R.id.EditBtn);
        RemoveBtn = (Button) findViewById(R.id.RemoveBtn);

        // All panel buttons and the two top buttons share this activity's onClick, which switches
        // on the view id.
        AddBtn.setOnClickListener(this);
        SettBtn.setOnClickListener(this);
        OnGuradBtn.setOnClickListener(this);
        DisarmBtn.setOnClickListener(this);
        RefreshBtn.setOnClickListener(this);
        ResetBtn.setOnClickListener(this);

        EditBtn.setOnClickListener(this);
        RemoveBtn.setOnClickListener(this);

        registerForContextMenu(UnitList);

        // Binding is asynchronous, so Service is still null when onCreate returns. The first list
        // fill happens in onServiceConnected, not here.
        BindToService();

        // Asks for SMS, phone state, storage and contacts permissions at every creation. The
        // answer arrives in onRequestPermissionsResult.
        requestPermissions();



        // timer blink
        BlinkTimer = new Timer();
        // Runs on the Timer's own thread every 1000 ms, starting at once. It may not touch views,
        // so it only posts BlinkRunnable to the main-thread handler and flips the phase flag,
        // which makes successive runs draw alternate looks for highlighted tiles.
        BlinkTimer.schedule(new TimerTask()
        {
            @Override
            public void run() {
                // Posts the restyling work to the main thread instead of doing it here.
                UpdateDateTimeAndBlink();
                HandledHighlightTrigger = !HandledHighlightTrigger;
            }
        }, 0,1000);

    }

    /**
     * Copies the service's sound settings into extras under fixed keys and opens SettingsActivity
     * with request code 3. The code-3 branch of onActivityResult reads the same keys back into the
     * service, so the key strings in both places must match. This needs Service to be set, meaning
     * the binding has completed.
     */
    private void NavigateToSettings() {
        intent = new Intent(this, SettingsActivity.class);

        intent.putExtra("playAlarmSound", Service.playAlarmSound);
        intent.putExtra("repeatAlarmtSound", Service.repeatAlarmtSound);
        intent.putExtra("alarmSoundVolume", Service.alarmSoundVolume);
        intent.putExtra("playWarningSound", Service.playWarningSound);
        intent.putExtra("repeatWarningtSound", Service.repeatWarningtSound);
        intent.putExtra("warningSoundVolume", Service.warningSoundVolume);
        intent.putExtra("playInfoSound", Service.playInfoSound);
        intent.putExtra("repeatInfotSound", Service.repeatInfotSound);
        intent.putExtra("infoSoundVolume", Service.infoSoundVolume);

        intent.putExtra("alarmSound", Service.alarmSound);
        intent.putExtra("warningSound", Service.warningSound);
        intent.putExtra("infoSound", Service.infoSound);
        intent.putExtra("defaultAlarmSound", Service.defaultAlarmSound);
        intent.putExtra("defaultWarningSound", Service.defaultWarningSound);
        intent.putExtra("defaultInfoSound", Service.defaultInfoSound);


        // Request code 3 routes the returned intent to the settings branch of onActivityResult.
        startActivityForResult(intent, 3);
    }

    /**
     * Blink phase, flipped by the timer each second. True draws highlighted tiles with the dark
     * drawable and white text, and false draws them with the white drawable and dark text.
     */
    boolean HandledHighlightTrigger = false;
    /**
     * Cancelled in onDestroy so it stops posting work to a finished activity.
     */
    Timer BlinkTimer;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread, where changing views is allowed.
     */
    final Handler TimerHandler = new Handler();
    /**
     * Restyles only the row views currently attached to the list. Each row's tag is the position
     * that getView stored, and the runnable uses it to look the unit up in Units. Rows with a null
     * tag, or a position no longer inside Units, are skipped. This happens when the list shrank
     * since the row was laid out.
     */
    final Runnable BlinkRunnable = new Runnable()
    {
        public void run()
        {
            // обновить мигантие

            try
            {
                // getChildCount covers visible rows only, so rows scrolled out of view are
                // restyled by getView when they are rebound.
                for(int i = 0; i < UnitList.getChildCount(); i++)
                {
                    View UnitItm = UnitList.getChildAt(i);

                    Object tag = UnitItm.getTag();
                    if (tag == null)
                        continue;
                    int idx = (int) tag;
                    if (idx < 0 || idx >= Units.size())
                        continue;
                    PrivateUnit unit = Units.get(idx);

                    // The row layout has four tile slots, and index p picks the slot for partition
                    // p.
                    View[] borders = new View[]{
                            UnitItm.findViewById(R.id.ElementBorder1),
                            UnitItm.findViewById(R.id.ElementBorder2),
                            UnitItm.findViewById(R.id.ElementBorder3),
                            UnitItm.findViewById(R.id.ElementBorder4),
                    };

                    for(int p = 0; p < unit.Partitions.size(); p++)
                    {
                        PrivatePartition Partition = unit.Partitions.get(p);

                        // The ids default to slot 1, and the switch moves them to the slot that
                        // matches partition index p.
                        int guardTxtId = R.id.GuardTxt1, nameTxtId = R.id.PartitionNameTxt1, stateTxtId = R.id.StateTxt1;
                        switch (p)
                        {
                            case 0:
                                stateTxtId = R.id.StateTxt1;
                                nameTxtId = R.id.PartitionNameTxt1;
                                guardTxtId = R.id.GuardTxt1;
                                break;
                            case 1:
                                stateTxtId = R.id.StateTxt2;
                                nameTxtId = R.id.PartitionNameTxt2;
                                guardTxtId = R.id.GuardTxt2;
                                break;
                            case 2:
                                stateTxtId = R.id.StateTxt3;
                                nameTxtId = R.id.PartitionNameTxt3;
                                guardTxtId = R.id.GuardTxt3;
                                break;
                            case 3:
                                stateTxtId = R.id.StateTxt4;
                                nameTxtId = R.id.PartitionNameTxt4;
                                guardTxtId = R.id.GuardTxt4;
                                break;
                        }
                        TextView PartitionNameTxt = (TextView) UnitItm.findViewById(nameTxtId);
                        TextView GuardTxt = (TextView) UnitItm.findViewById(guardTxtId);
                        TextView StateTxt = (TextView) UnitItm.findViewById(stateTxtId);

                        // A tile is highlighted when its alarm level is 1 or 2 and it has not been
                        // marked Handled. getView uses the same test, so the blinking look and the
                        // first drawing agree on which tiles are highlighted.
                        int state = Partition.GetStateLevel(Partition.getAlarmState());
                        boolean highlighted = (state == 1 || state == 2) && !Partition.Handled;
                        if (highlighted)
                        {
                            // Highlighted tiles alternate between the two looks on each tick. For
                            // example, a tile drawn dark by getView switches to the white look
                            // whenever the flag is false.
                            if (HandledHighlightTrigger)
                            {
                                borders[p].setBackgroundResource(R.drawable.unit_list_element);
                                PartitionNameTxt.setTextColor(Color.WHITE);
                                GuardTxt.setTextColor(Color.WHITE);
                                StateTxt.setTextColor(Color.WHITE);
                            } else {
                                borders[p].setBackgroundResource(R.drawable.unit_list_element_whiite);
                                PartitionNameTxt.setTextColor(0xFF054E65);
                                GuardTxt.setTextColor(0xFF054E65);
                                StateTxt.setTextColor(0xFF054E65);
                            }
                        }
                        else
                        {
                            // Non-highlighted tiles get the plain look on every tick. A tile that
                            // is reset or returns to normal therefore stops blinking on the next
                            // pass.
                            borders[p].setBackgroundResource(R.drawable.unit_list_element_whiite);
                            PartitionNameTxt.setTextColor(0xFF054E65);
                            GuardTxt.setTextColor(0xFF054E65);
                            StateTxt.setTextColor(0xFF054E65);
                        }
                    }
                    // Asks the row to redraw now that its tiles' backgrounds and text colors have
                    // changed.
                    UnitItm.invalidate();



                }
            }
            catch (Exception ex){
            }

        }
    };


    /**
     * Called from the timer thread. It only posts BlinkRunnable so that the view work runs on the
     * main thread.
     */
    private void UpdateDateTimeAndBlink() {
        TimerHandler.post(BlinkRunnable);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    protected void onStart()
    {
        // On the very first start bound is still false, so nothing happens here.
        // onServiceConnected later does the same list refresh and listener assignment.
        super.onStart();
        if (bound)
        {
            RefreshUnitList();
            // Makes this activity the service's Listener again each time it becomes visible while
            // already bound.
            Service.Listener = this;
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        if (bound)
        {
            // Repeats the onStart work when returning from another activity, such as the unit card
            // or settings screens.
            RefreshUnitList();
            Service.Listener = this;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the timer first so that no new BlinkRunnable posts follow the activity's
        // destruction.
        BlinkTimer.cancel();
        if (bound)
        {
            // Clears the service's Listener only if it still points at this activity, so any other
            // listener that has been set is left in place.
            if (Service.Listener == this)
                Service.Listener = null;
            unbindService(sConn);
        }
    }

    /**
     * Starts MonitorService and then binds to it with flags 0. Without BIND_AUTO_CREATE, a bind
     * connects only to a service that is already running, which is why startService is called
     * first. Starting the service also keeps it alive after unbindService. All failures are only
     * logged, and Service then stays null.
     */
    protected void BindToService()
    {
        try {
            intent = new Intent(this, MonitorService.class);
            sConn = new ServiceConnection() { // импллементация интерфейса нашего сервиса

                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // The binder is cast to MonitorService.ListenerBinder, so the service must
                    // return that binder type from onBind.
                    Service = ((MonitorService.ListenerBinder) binder).getService(); // получаем ссылку на наш сервис из объекта binder
                    bound = true;
                    Service.Listener = MainActivity.this; // устанавливаем, в качестве Listener`а наш сервис - текущая активность (view of MVC)
                    // The first fill of the list happens here, because only now is Service
                    // available.
                    RefreshUnitList();
                }

                public void onServiceDisconnected(ComponentName name) {
                    // Only the flag is cleared. The stale Service reference stays in the field,
                    // but the lifecycle methods check bound before using it.
                    bound = false;
                }
            };
            startService(intent);
            // bindService returns false when the connection cannot be made. The result is only
            // logged, and no listener or list is set up.
            if (bindService(intent, sConn, 0)) { // пытаемся соединиться с сервисом, getService - метод объекта ListenerBinder
                Log.d("---", "Started and binded");

            } else {
                Log.d("---", "Service start error");
            }
        }
        catch (Exception ex)
        {
            Log.d("---", "fatal");
        }
    }



    /**
     * Pulls the unit list from the service, copies it into Units in place, and tells the adapter
     * to rebuild the rows. When the result is empty, the list is hidden and PromtView is shown
     * instead, and the reverse otherwise. This needs Service to be set, so it is called only when
     * bound or from paths that already used Service.
     */
    void RefreshUnitList() {

        ArrayList<PrivateUnit> units;

        units = Service.getUnits();
        Units.clear();
        Units.addAll(units);

        // notifyDataSetChanged makes the list call getView again for the visible rows, which
        // re-tags them with current positions.
        UnitAdapter.notifyDataSetChanged();
        if (Units.size() == 0)
        {
            findViewById(R.id.UnitList).setVisibility(View.GONE);
            findViewById(R.id.PromtView).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.PromtView).setVisibility(View.GONE);
            findViewById(R.id.UnitList).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens UnitCard with values for a new unit: type 54, a single partition numbered 1 with a
     * default name and empty description, an empty password, two empty phone slots and SIM 1. The
     * result comes back under request code 1. The two phone slots matter, because onActivityResult
     * rejects a result in which both are empty.
     */
    protected void createNewIntent()
    {
        Intent addIntent = new Intent(this, UnitCard.class);

        int[] partitions = new int[]{
                1
        };

        String[] names = new String[] {
                "Раздел 1"
        };

        String[] description = new String[] {
                ""
        };
        // Exactly two slots are sent, matching the emptyPhones == 2 test in onActivityResult.
        String[] phones = {"", ""};

        addIntent.putExtra("UnitType", 54);
        addIntent.putExtra("PartitionIdx", partitions);
        addIntent.putExtra("PartitionName", names);
        addIntent.putExtra("Description", description);
        addIntent.putExtra("UnitPassword", "");
        addIntent.putExtra("Phones", phones);
        addIntent.putExtra("decsription", "");
        addIntent.putExtra("SelectedSIM", 1);
        addIntent.putExtra("Skp12", false);
        // Request code 1 routes the returned data to the new-unit branch of onActivityResult.
        startActivityForResult(addIntent, 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId())
        {
            case R.id.add_unit:
                // The menu items repeat the actions of AddBtn and SettBtn.
                createNewIntent();
            break;

            case R.id.call_settings:
                NavigateToSettings();
                break;
        }

        // The menu event is still passed to the superclass after it is handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A returned activity that supplies no intent is ignored, whatever its request code.
        if (data == null)
            return;
        // Request codes: 1 is a new unit from createNewIntent, 2 is an edit from EditBtn, 3 is
        // settings. Each is accepted only with RESULT_CANCELED, so the card and settings screens
        // must return that code to be applied.
        if (requestCode == 1 && resultCode == RESULT_CANCELED)
        {
            // Reads the card's fields back, with defaults for the numeric and boolean ones.
            // Missing string or array extras come back as null.
            int UnitType = data.getIntExtra("UnitType", 54);

            int[] partitions = data.getIntArrayExtra("PartitionIdx");
            String[] names = data.getStringArrayExtra("PartitionName");
            String[] description = data.getStringArrayExtra("Description");
            String unitPassword = data.getStringExtra("UnitPassword");
            String[] phones = data.getStringArrayExtra("Phones");
            String decsription = data.getStringExtra("description");
            int selectedSIM = data.getIntExtra("SelectedSIM", 1);
            boolean isSkp12Select = data.getBooleanExtra("isSkp12Select", false);
            // Counts empty phone slots and looks up each non-empty phone in the service, stopping
            // at the first phone that already belongs to a unit. For example, {"", "A"} with "A"
            // unknown gives emptyPhones 1 and busyUnit null, so the unit is added. {"", ""} gives
            // emptyPhones 2. Because the loop breaks only on a non-null match, a non-null busyUnit
            // after the loop always means a conflict.
            int emptyPhones = 0;
            PrivateUnit busyUnit = null;

            for (int i = 0; i < phones.length; i++){
                if (phones[i].equals("")){
                    emptyPhones++;
                } else {
                    busyUnit = Service.getUnitByPhone(phones[i]);
                    if (busyUnit != null){
                        break;
                    }
                }
            }



            // When no phone was entered, a toast is shown and UnitCard is reopened with everything
            // the user typed, under the same request code. The check repeats on each return until
            // the data is valid or the card returns with no intent.
            if (emptyPhones == 2){
                Toast.makeText(this, "Не задан номер телефона", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(this, UnitCard.class);
                intent.putExtra("UnitType", UnitType);
                intent.putExtra("PartitionIdx", partitions);
                intent.putExtra("PartitionName", names);
                intent.putExtra("Description", description);
                intent.putExtra("UnitPassword", unitPassword);
                intent.putExtra("Phones", phones);
                intent.putExtra("description", decsription);
                intent.putExtra("SelectedSIM", selectedSIM);
                intent.putExtra("isSkp12Select", isSkp12Select);
                startActivityForResult(intent, 1);
            } else {
                // A phone already used by another unit is rejected the same way, reopening the
                // card with the entered values.
                if (busyUnit != null){
                    Toast.makeText(this, "Прибор с таким телефоном уже существует", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(this, UnitCard.class);
                    intent.putExtra("UnitType", UnitType);
                    intent.putExtra("PartitionIdx", partitions);
                    intent.putExtra("PartitionName", names);
                    intent.putExtra("Description", description);
                    intent.putExtra("UnitPassword", unitPassword);
                    intent.putExtra("Phones", phones);
                    intent.putExtra("description", decsription);
                    intent.putExtra("SelectedSIM", selectedSIM);
                    intent.putExtra("isSkp12Select", isSkp12Select);
                    startActivityForResult(intent, 1);
                } else {
                    // Only valid input reaches this point. SelectedSIM is not a parameter of
                    // addUnit, so it is set on the returned unit afterward, before the list is
                    // saved.
                    PrivateUnit unit = Service.addUnit(UnitType, partitions, names, description, phones, unitPassword, isSkp12Select);
                    unit.SelectedSIM = selectedSIM;

                    // Saving before the refresh makes the stored list match what the screen then
                    // shows.
                    Service.saveUnitList();

                    RefreshUnitList();
                }
            }

        }
        // Edit branch. The unit being edited is taken from SelectedPartition, set by the long
        // click that opened the panel, not from the UnitIdx extra sent to the card.
        // SelectedPartition must therefore still point into that unit when the card returns.
        if (requestCode == 2 && resultCode == RESULT_CANCELED)
        {
            int UnitType = data.getIntExtra("UnitType", 54);
            int[] partitions = data.getIntArrayExtra("PartitionIdx");
            String[] names = data.getStringArrayExtra("PartitionName");
            String[] description = data.getStringArrayExtra("Description");
            String unitPassword = data.getStringExtra("UnitPassword");
            String[] phones = data.getStringArrayExtra("Phones");
            String decsription = data.getStringExtra("description");
            int selectedSIM = data.getIntExtra("SelectedSIM", 1);
            boolean isSkp12Select = data.getBooleanExtra("isSkp12Select", false);

            int emptyPhones = 0;
            PrivateUnit unit = SelectedPartition.Unit;
            PrivateUnit busyUnit = null;
            // Same scan as the add branch, except that a phone found on the edited unit itself is
            // not a conflict and the loop keeps going. For example, when editing unit 3 and
            // keeping its own phone, the lookup returns unit 3, there is no break, and the edit is
            // accepted.
            for (int i = 0; i < phones.length; i++){
                if (phones[i].equals("")){
                    emptyPhones++;
                } else {
                    busyUnit = Service.getUnitByPhone(phones[i]);
                    if (busyUnit != null && busyUnit.Idx != unit.Idx){
                        break;
                    }
                }
            }



            // Both phone slots empty reopens the card under request code 2 with the entered
            // values.
            if (emptyPhones == 2){
                Toast.makeText(this, "Не задан номер телефона", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(this, UnitCard.class);
                intent.putExtra("UnitType", UnitType);
                intent.putExtra("PartitionIdx", partitions);
                intent.putExtra("PartitionName", names);
                intent.putExtra("Description", description);
                intent.putExtra("UnitPassword", unitPassword);
                intent.putExtra("Phones", phones);
                intent.putExtra("description", decsription);
                intent.putExtra("SelectedSIM", selectedSIM);
                intent.putExtra("isSkp12Select", isSkp12Select);
                startActivityForResult(intent, 2);
            } else {
                // The Idx test is repeated because busyUnit holds the last lookup. That may be the
                // edited unit itself, which must not block the save.
                if (busyUnit != null && busyUnit.Idx != unit.Idx){
                    Toast.makeText(this, "Прибор с таким телефоном уже существует", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(this, UnitCard.class);
                    intent.putExtra("UnitType", UnitType);
                    intent.putExtra("PartitionIdx", partitions);
                    intent.putExtra("PartitionName", names);
                    intent.putExtra("Description", description);
                    intent.putExtra("UnitPassword", unitPassword);
                    intent.putExtra("Phones", phones);
                    intent.putExtra("description", decsription);
                    intent.putExtra("SelectedSIM", selectedSIM);
                    intent.putExtra("isSkp12Select", isSkp12Select);
                    startActivityForResult(intent, 2);
                } else {

                    unit.Type = UnitType;

                    // This merges the returned partitions by Idx. Existing ones are renamed in
                    // place so their other state is kept. Unknown ones are created with back-links
                    // from Object to the partition and from the partition to the unit, and are
                    // inserted at their number's place, so the list stays in Idx order.
                    for(int i = 0; i < partitions.length; i++){
                        PrivatePartition pPartition = null;
                        for(int j = 0; j < unit.Partitions.size(); j++){
                            PrivatePartition pp = unit.Partitions.get(j);
                            if (pp.Idx == partitions[i]){
                                pPartition = unit.Partitions.get(j);
                                break;
                            }
                        }

                        if (pPartition != null){
                            pPartition.Object.Name = names[i];
                            pPartition.description = description[i];
                        } else {
                            pPartition = Service.new PrivatePartition();
                            // если раздел не найден то добавляем
                            pPartition.Idx = partitions[i];
                            pPartition.Object = Service.new PrivateObject();
                            pPartition.Object.Partition = pPartition;
                            pPartition.Unit = unit;
                            pPartition.Object.Name = names[i];
                            pPartition.description = description[i];

                            // The insert position is the first index whose Idx is not less than
                            // the new Idx. For example, with existing partitions 1 and 3, adding 2
                            // stops at position 1, giving 1, 2, 3.
                            int pos = 0;
                            while (pos < unit.Partitions.size() && unit.Partitions.get(pos).Idx < pPartition.Idx)
                                pos++;
                            unit.Partitions.add(pos, pPartition);
                        }
                    }

                    // Removes partitions whose Idx is absent from the returned array. After a
                    // removal, i is stepped back so the element that shifted into slot i is
                    // checked too. For example, with list 1, 2, 3 and returned {1, 3}: at i = 1,
                    // partition 2 is removed, i becomes 0 and then 1 again, and partition 3 is
                    // tested.
                    for(int i = 0; i < unit.Partitions.size(); i++){
                        boolean founded = false;
                        for(int j = 0; j < partitions.length; j++){
                            if (unit.Partitions.get(i).Idx == partitions[j]){
                                founded = true;
                                break;
                            }
                        }
                        if (!founded){
                            unit.Partitions.remove(i);
                            i --;
                        }
                    }

                    unit.Password = unitPassword;

                    // Matches phones to Comms by position. A comm is replaced only when its phone
                    // changed, and the new PrivateComm carries only the phone, so unchanged comms
                    // keep their other state. unit.Comms must hold at least as many entries as
                    // phones.
                    for(int i = 0; i < phones.length; i++){
                        if (!unit.Comms.get(i).Phone.equals(phones[i])) {
                            unit.Comms.remove(i);
                            PrivateComm newComm = Service.new PrivateComm();
                            newComm.Phone = phones[i];
                            unit.Comms.add(i, newComm);
                        }
                    }

                    unit.SelectedSIM = selectedSIM;
                    unit.isSkp12Select = isSkp12Select;
                    // Output channels (OCs) are kept on the first partition only, so at least one
                    // partition must remain after the merge. Their target count is 9 when the type
                    // is 85 and isSkp12Select is set, and getOutputCount() otherwise.
                    PrivatePartition pPartition = unit.Partitions.get(0);
                    int deltaOCSize;
                    if (unit.Type == 85 && unit.isSkp12Select){
                        deltaOCSize =unit.Partitions.get(0).OCs.size() - 9;
                    } else {
                        deltaOCSize =unit.Partitions.get(0).OCs.size() - unit.getOutputCount();
                    }

                    // A positive delta trims the surplus from the end of the list. For example, 6
                    // channels with a target of 4 gives a delta of 2, and the last two are
                    // removed.
                    if (deltaOCSize>0){
                        for(int i = 0; i < deltaOCSize; i++) {
                            pPartition.OCs.remove(pPartition.OCs.size() - 1);
                        }
                    } else {
                        // A shortfall is filled by appending channels numbered by position plus
                        // one. For example, 2 existing channels with a target of 4 adds Idx 3 and
                        // 4. A delta of 0 also lands here, and the loop then adds nothing.
                        int startOCidx, OCcount = unit.getOutputCount();
                        if (unit.Type == 85 && unit.isSkp12Select){
                            OCcount = 9;
                        }
                        startOCidx = unit.Partitions.get(0).OCs.size();
                        for (int i = startOCidx; i < OCcount; i++) {
                            PrivateOC oc = Service.new PrivateOC();
                            oc.Idx = i + 1;
                            pPartition.OCs.add(oc);
                        }
                    }

                    // Both edits are saved before the list is refreshed, as in the add branch.
                    Service.saveUnitList();

                    RefreshUnitList();
                }
            }

        }

        // Writes the settings screen's values into the service, with true and 100 as defaults for
        // missing flags and volumes. Sound names that are missing become null. SavePrefs then
        // persists them.
        if (requestCode == 3 && resultCode == RESULT_CANCELED){
            Service.playAlarmSound = data.getBooleanExtra("playAlarmSound", true);
            Service.repeatAlarmtSound = data.getBooleanExtra("repeatAlarmtSound", true);
            Service.alarmSoundVolume = data.getIntExtra("alarmSoundVolume", 100);

            Service.playWarningSound = data.getBooleanExtra("playWarningSound", true);
            Service.repeatWarningtSound = data.getBooleanExtra("repeatWarningtSound", true);
            Service.warningSoundVolume = data.getIntExtra("warningSoundVolume", 100);

            Service.playInfoSound = data.getBooleanExtra("playInfoSound", true);
            Service.repeatInfotSound = data.getBooleanExtra("repeatInfotSound", true);
            Service.infoSoundVolume = data.getIntExtra("infoSoundVolume", 100);

            Service.alarmSound = data.getStringExtra("alarmSound");
            Service.warningSound = data.getStringExtra("warningSound");
            Service.infoSound = data.getStringExtra("infoSound");

            Service.defaultAlarmSound = data.getBooleanExtra("defaultAlarmSound", true);
            Service.defaultWarningSound = data.getBooleanExtra("defaultWarningSound", true);
            Service.defaultInfoSound = data.getBooleanExtra("defaultInfoSound", true);

            Service.SavePrefs();
        }
    }

    /**
     * Listener callback from the service. The partition argument is not used, and the whole list
     * is reloaded.
     */
    @Override
    public void Refresh(PrivatePartition partition)
    {
        RefreshUnitList();
    }


    /**
     * Builds one row per unit. A row is a LinearLayout wrapping the inflated resource, with four
     * tile slots (ElementBorder1 to 4) that map to partitions 0 to 3. Each tile shows the
     * partition's number, name, description, unread count, guard state and alarm state, and gets
     * the activity's listeners.
     */
    public class UnitArrayAdapter extends ArrayAdapter<PrivateUnit>
    {
        /**
         * Layout id given to the constructor, inflated into each new row.
         */
        int resource;
        /**
         * Set by the activity after construction. Both listeners are applied to every tile on each
         * getView call.
         */
        public android.view.View.OnClickListener ClickListener;
        public View.OnLongClickListener LongListener;

        public UnitArrayAdapter(Context context, int resource, List<PrivateUnit> items)
        {
            super(context, resource, items);
            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LinearLayout unitView = null;
            try {
                PrivateUnit unit = getItem(position);

                // New rows wrap the inflated layout in a fresh LinearLayout. Recycled rows are
                // cast back to LinearLayout, which holds because this adapter creates every row it
                // is given.
                if (convertView == null) {
                    unitView = new LinearLayout(getContext());
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    inflater.inflate(resource, unitView);
                } else {
                    unitView = (LinearLayout) convertView;
                }
                // The row's position is stored as its tag. BlinkRunnable reads it to find the
                // row's unit.
                unitView.setTag(position);

                View[] borders = new View[]{
                        unitView.findViewById(R.id.ElementBorder1),
                        unitView.findViewById(R.id.ElementBorder2),
                        unitView.findViewById(R.id.ElementBorder3),
                        unitView.findViewById(R.id.ElementBorder4),
                };
                // All four slots are hidden and given listeners first, so a recycled row that
                // showed a unit with more partitions keeps no stale tiles. Only the slots for
                // existing partitions are shown again below.
                for (int i = 0; i < 4; i++) {
                    borders[i].setVisibility(View.GONE);
                    borders[i].setOnClickListener(ClickListener);
                    borders[i].setOnLongClickListener(LongListener);
                }

                for (int i = 0; i < unit.Partitions.size(); i++)
                {
                    try {

                        PrivatePartition Partition = unit.Partitions.get(i);

                        int guardImageId = R.id.GuardImage1, guardTxtId = R.id.GuardTxt1, nameTxtId = R.id.PartitionNameTxt1, stateImageId = R.id.StateImage1, stateTxtId = R.id.StateTxt1, partNumberId = R.id.PartNumber1, unreadTxtId = R.id.PartitionUCTxt1, descTxtId = R.id.desc1;
                        switch (i) {
                            case 0:
                                descTxtId = R.id.desc1;
                                unreadTxtId = R.id.PartitionUCTxt1;
                                partNumberId = R.id.PartNumber1;
                                stateImageId = R.id.StateImage1;
                                stateTxtId = R.id.StateTxt1;
                                nameTxtId = R.id.PartitionNameTxt1;
                                guardImageId = R.id.GuardImage1;
                                guardTxtId = R.id.GuardTxt1;
                                break;
                            case 1:
                                descTxtId = R.id.desc2;
                                unreadTxtId = R.id.PartitionUCTxt2;
                                partNumberId = R.id.PartNumber2;
                                stateImageId = R.id.StateImage2;
                                stateTxtId = R.id.StateTxt2;
                                nameTxtId = R.id.PartitionNameTxt2;
                                guardImageId = R.id.GuardImage2;
                                guardTxtId = R.id.GuardTxt2;
                                break;
                            case 2:
                                descTxtId = R.id.desc3;
                                unreadTxtId = R.id.PartitionUCTxt3;
                                partNumberId = R.id.PartNumber3;
                                stateImageId = R.id.StateImage3;
                                stateTxtId = R.id.StateTxt3;
                                nameTxtId = R.id.PartitionNameTxt3;
                                guardImageId = R.id.GuardImage3;
                                guardTxtId = R.id.GuardTxt3;
                                break;
                            case 3:
                                descTxtId = R.id.desc4;
                                unreadTxtId = R.id.PartitionUCTxt4;
                                partNumberId = R.id.PartNumber4;
                                stateImageId = R.id.StateImage4;
                                stateTxtId = R.id.StateTxt4;
                                nameTxtId = R.id.PartitionNameTxt4;
                                guardImageId = R.id.GuardImage4;
                                guardTxtId = R.id.GuardTxt4;
                                break;
                        }
                        borders[i].setVisibility(View.VISIBLE);
                        // The tile's tag is its partition. onClick and onLongClick read it back to
                        // know which partition was touched.
                        borders[i].setTag(Partition);
                        TextView PartNumberTxt = (TextView) unitView.findViewById(partNumberId);
                        // A unit with a single partition shows no number, and a unit with several
                        // shows each partition's Idx.
                        if (unit.Partitions.size() == 1) {
                            PartNumberTxt.setText("");
                        } else {
                            PartNumberTxt.setText(Integer.toString(Partition.Idx));
                        }
                        TextView PartitionNameTxt = (TextView) unitView.findViewById(nameTxtId);
                        PartitionNameTxt.setText(Partition.Object.Name);
                        TextView PartitionDescTxt = (TextView) unitView.findViewById(descTxtId);
                        // An empty description hides its text view so it takes no space.
                        if (Partition.description.equals(""))
                            PartitionDescTxt.setVisibility(View.GONE);
                        else {
                            PartitionDescTxt.setVisibility(View.VISIBLE);
                            PartitionDescTxt.setText(Partition.description);
                        }

                        ImageView GuardImage = (ImageView) unitView.findViewById(guardImageId);
                        TextView GuardTxt = (TextView) unitView.findViewById(guardTxtId);
                        ImageView StateImage = (ImageView) unitView.findViewById(stateImageId);
                        TextView StateTxt = (TextView) unitView.findViewById(stateTxtId);

                        try {
                            TextView UnitUC = (TextView) unitView.findViewById(unreadTxtId);
                            // The unread count comes from the partition. An exception here only
                            // logs, and the rest of the tile is still filled.
                            int uscount = Partition.getUnreadEventsCount();
                            String s = "";
                            // This picks the Russian plural form from the last digit. Examples: 1
                            // and 21 give "сообщение", 11 to 14 give "сообщений", 3 gives "сообщения",
                            // and 5 gives "сообщений". A count of 0 leaves the text empty.
                            if (uscount != 0) {
                                s = Integer.toString(uscount);
                                switch (s.charAt(s.length() - 1)) {
                                    case '1':
                                        if (s.length() == 1 || s.charAt(s.length() - 2) != '1')
                                            s += " сообщение";
                                        else
                                            s += " сообщений";
                                        break;
                                    case '2':
                                    case '3':
                                    case '4':
                                        if (s.length() == 1 || s.charAt(s.length() - 2) != '1')
                                            s += " сообщения";
                                        else
                                            s += " сообщений";
                                        break;
                                    default:
                                        s += " сообщений";
                                        break;
                                }
                            }
                            // For a count of 0 the text is set to the empty string, which clears
                            // any count left on a recycled row.
                            UnitUC.setText(s);
                        } catch (Exception ex) {
                            Log.d("---", "pipts - kolichestvo sobytyy");
                        }

                        // Same highlight rule as BlinkRunnable. Here a highlighted tile is always
                        // drawn in the dark look, until the next timer tick restyles it by phase.
                        int state = Partition.GetStateLevel(Partition.getAlarmState());
                        boolean highlighted = (state == 1 || state == 2) && !Partition.Handled;
                        if (highlighted){
                            borders[i].setBackgroundResource(R.drawable.unit_list_element);
                            PartitionNameTxt.setTextColor(Color.WHITE);
                            GuardTxt.setTextColor(Color.WHITE);
                            StateTxt.setTextColor(Color.WHITE);
                        }else {
                            borders[i].setBackgroundResource(R.drawable.unit_list_element_whiite);
                            PartitionNameTxt.setTextColor(0xFF054E65);
                            GuardTxt.setTextColor(0xFF054E65);
                            StateTxt.setTextColor(0xFF054E65);
                        }


                        // Maps each guard state to an icon and a label. The two sent states reuse
                        // the icons of their target states, with labels for arming or disarming in
                        // progress.
                        switch (Partition.guardState) {
                            case Unknown:
                                GuardImage.setImageResource(R.drawable.ic_unknown);
                                GuardTxt.setText("Неизвестно");
                                break;
                            case OnDuty:
                                GuardImage.setImageResource(R.drawable.ic_onguard_dark);
                                GuardTxt.setText("На охране");
                                break;
                            case Disarmed:
                                GuardImage.setImageResource(R.drawable.ic_disarm_dark);
                                GuardTxt.setText("Снят с охраны");
                                break;
                            case OnDutySent:
                                GuardImage.setImageResource(R.drawable.ic_onguard_dark);
                                GuardTxt.setText("Постановка");
                                break;
                            case DisarmSent:
                                GuardImage.setImageResource(R.drawable.ic_disarm_dark);
                                GuardTxt.setText("Снятие");
                                break;
                            case Refresh:
                                GuardImage.setImageResource(R.drawable.ic_refresh);
                                GuardTxt.setText("Обновление");
                                break;
                        }
                        // An alarm state of 0 shows the normal icon. Otherwise each set bit
                        // overwrites the icon and text in the order listed, so the last matching
                        // test wins, and bit 1 has the final say. For example, state 6 (bits 2 and
                        // 4) first shows the bit-4 label and then the bit-2 label.
                        if (Partition.getAlarmState() == 0) {
                            StateImage.setImageResource(R.drawable.ic_normal);
                            StateTxt.setText("Норма");
                        } else {
                            if ((Partition.getAlarmState() & 128) != 0) {
                                StateImage.setImageResource(R.drawable.ic_level);
                                StateTxt.setText("Разряд аккумулятора");
                            }
                            if ((Partition.getAlarmState() & 512) != 0) {
                                StateImage.setImageResource(R.drawable.ic_telemetry);
                                StateTxt.setText("Информация");
                            }
                            if ((Partition.getAlarmState() & 256) != 0) {
                                StateImage.setImageResource(R.drawable.ic_sabotage);
                                StateTxt.setText("Саботаж");
                            }
                            if ((Partition.getAlarmState() & 4) != 0) {
                                StateImage.setImageResource(R.drawable.ic_warning);
                                StateTxt.setText("Внимание");
                            }
                            if ((Partition.getAlarmState() & 64) != 0) {
                                StateImage.setImageResource(R.drawable.ic_guardfaikure);
                                StateTxt.setText("Не взятие");
                            }
                            if ((Partition.getAlarmState() & 16) != 0) {
                                StateImage.setImageResource(R.drawable.ic_failure);
                                StateTxt.setText("Авария");
                            }
                            if ((Partition.getAlarmState() & 8) != 0) {
                                StateImage.setImageResource(R.drawable.ic_break);
                                StateTxt.setText("Неисправность");
                            }
                            if ((Partition.getAlarmState() & 32) != 0) {
                                StateImage.setImageResource(R.drawable.ic_suppres);
                                StateTxt.setText("Подавление");
                            }
                            if ((Partition.getAlarmState() & 2) != 0) {
                                StateImage.setImageResource(R.drawable.ic_alarm);
                                StateTxt.setText("Тревога");
                            }
                            if ((Partition.getAlarmState() & 1) != 0) {
                                StateImage.setImageResource(R.drawable.ic_fire);
                                StateTxt.setText("Пожар");
                            }
                        }
                    }catch (Exception ex){
                        Log.d("Alarma", "Alarma");
                        // An exception while filling one tile is logged and stops the loop, so the
                        // remaining tiles of that row stay hidden.
                        break;
                    }
                }
            } catch (Exception ex){
                // An exception outside the tile loop is logged, and the row is returned as far as
                // it was built.
                Log.d("Alarma", "Alarma");
            }
            return unitView;
        }
    }

    /**
     * Handles panel buttons, the top buttons and tile clicks by view id. After any click the
     * button panel is hidden. SelectedPartition stays set, however, so a later edit result still
     * refers to the partition that was long-clicked.
     */
    @Override
    public void onClick(View view)
    {
        try{
            switch (view.getId())
            {
                case R.id.AddBtn:
                    createNewIntent();
                    break;
                case R.id.SettBtn:
                    NavigateToSettings();
                    break;
                case R.id.OnGuardBtn:

                    // Asks for confirmation before arming. The partition's current guardState is
                    // copied into PendingGuardState before the command is sent to the service.
                    AlertDialog.Builder Guard = new AlertDialog.Builder(this);
                    Guard.setMessage("Поставить на охрану?");
                    Guard.setPositiveButton("Да", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Nothing is sent unless a tile has been long-clicked since the
                            // activity started.
                            if(SelectedPartition != null){
                                SelectedPartition.PendingGuardState = SelectedPartition.guardState; // сохраним текущее состояние пульта
                                Service.SendGuard(SelectedPartition);
                            }
                        }
                    });
                    Guard.setNegativeButton("Нет", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    Guard.create().show();

                    break;
                case R.id.DisarmBtn:

                    // Same confirmation flow as arming, sending a disarm command instead.
                    AlertDialog.Builder Disarm = new AlertDialog.Builder(this);
                    Disarm.setMessage("Снять с охраны?");
                    Disarm.setPositiveButton("Да", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if(SelectedPartition != null){
                                SelectedPartition.PendingGuardState = SelectedPartition.guardState;
                                Service.SendDisarm(SelectedPartition);
                            }
                        }
                    });
                    Disarm.setNegativeButton("Нет", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    Disarm.create().show();

                    break;
                case R.id.RefreshBtn:

                    // Same confirmation flow, asking the service to send a state refresh for the
                    // selected partition.
                    AlertDialog.Builder Refresh = new AlertDialog.Builder(this);
                    Refresh.setMessage("Обновить состояние?");
                    Refresh.setPositiveButton("Да", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if(SelectedPartition != null){
                                SelectedPartition.PendingGuardState = SelectedPartition.guardState;
                                Service.SendRefresh(SelectedPartition);
                            }
                        }
                    });
                    Refresh.setNegativeButton("Нет", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    Refresh.create().show();

                    break;
                case R.id.EditBtn:
                    // Builds parallel arrays of partition numbers, names and descriptions in the
                    // unit's partition order, plus one phone per comm, and opens UnitCard with
                    // request code 2. The code-2 branch of onActivityResult merges the returned
                    // arrays back by partition Idx.
                    PrivateUnit unit = SelectedPartition.Unit;
                    int[] partitions = new int[unit.Partitions.size()];
                    String[] names = new String[partitions.length];
                    String[] description = new String[partitions.length];
                    String[] phones;




                    for(int i = 0; i < partitions.length; i++){
                        partitions[i] = unit.Partitions.get(i).Idx;
                        names[i] = unit.Partitions.get(i).Object.Name;
                        description[i] = unit.Partitions.get(i).description;
                    }

                    phones = new String[unit.Comms.size()];
                    for (int i = 0; i < phones.length; i++){
                        phones[i] = unit.Comms.get(i).Phone;
                    }

                    Intent updIntent = new Intent(this, UnitCard.class);
                    updIntent.putExtra("UnitIdx", unit.Idx);

                    updIntent.putExtra("UnitType", unit.Type);
                    updIntent.putExtra("PartitionIdx", partitions);
                    updIntent.putExtra("PartitionName", names);
                    updIntent.putExtra("Description", description);
                    updIntent.putExtra("UnitPassword", unit.Password);
                    updIntent.putExtra("Phones", phones);
                    updIntent.putExtra("SelectedSIM", unit.SelectedSIM);
                    updIntent.putExtra("isSkp12Select", unit.isSkp12Select);
                    // Request code 2 routes the returned data to the edit branch of
                    // onActivityResult.
                    startActivityForResult(updIntent, 2);



                    break;
                case R.id.RemoveBtn:

                    AlertDialog.Builder removeBuilder = new AlertDialog.Builder(this);
                    // The unit is captured when the dialog is built. A different long click before
                    // confirming therefore does not change which unit is removed.
                    PrivateUnit unitToRemove = SelectedPartition.Unit;
                    removeBuilder.setTitle("Удаление");
                    removeBuilder.setMessage("Удалить прибор?");
                    removeBuilder.setPositiveButton("Да", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The unit is removed from the service, the list is saved, and then
                            // the screen is refreshed, in that order, so the saved list and the
                            // display agree.
                            Service.removeUnit(unitToRemove);
                            Service.saveUnitList();
                            RefreshUnitList();
                            dialog.dismiss();
                        }
                    });
                    removeBuilder.setNegativeButton("Нет", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    removeBuilder.create().show();

                    break;
                case R.id.ResetBtn:

                    // Marks the selected partition's alarms as handled and persists that. The
                    // redraw that follows shows the tile without a highlight, and blinking stops,
                    // because both drawing paths require Handled to be false.
                    AlertDialog.Builder Reset = new AlertDialog.Builder(this);
                    Reset.setMessage("Обработать тревоги?");
                    Reset.setPositiveButton("Да", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (SelectedPartition != null){
                                SelectedPartition.Handled = true;
                                SelectedPartition.saveStates();
                                UnitAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    Reset.setNegativeButton("Нет", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    Reset.create().show();

                    break;
                // A short click on any tile opens UnitACtivity for its partition, identified by
                // partition Idx and unit Idx, and says whether the unit has outputs. No result is
                // expected back.
                case R.id.ElementBorder1:
                case R.id.ElementBorder2:
                case R.id.ElementBorder3:
                case R.id.ElementBorder4:
                    PrivatePartition tmpPartition = (PrivatePartition)view.getTag();
                    Intent intent = new Intent(this, UnitACtivity.class);
                    intent.putExtra("PartitionIdx", tmpPartition.Idx);
                    intent.putExtra("UnitIdx", tmpPartition.Unit.Idx);
                    intent.putExtra("hasOutputs", tmpPartition.Unit.getOutputCount() != 0);
                    startActivity(intent);

                    break;
            }
            // Runs after every handled click, tile clicks included, so each panel action needs a
            // fresh long click to show the panel again.
            View panel = findViewById(R.id.ButtonsLayout);
            panel.setVisibility(View.GONE);
        }catch (Exception ex){
            Log.d("Alarma", "Alarma");
        }
    }

    /**
     * Set only by onLongClick. It is read by the panel actions and by the edit branch of
     * onActivityResult.
     */
    PrivatePartition SelectedPartition;

    @Override
    public void onBackPressed() {
        // Back first closes an open button panel, and it leaves the activity only when the panel
        // is already hidden.
        View panel = findViewById(R.id.ButtonsLayout);
        if (panel.getVisibility() == View.VISIBLE)
        {
            panel.setVisibility(View.GONE);
        }
        else
            super.onBackPressed();
    }

    @Override
    public boolean onLongClick(View v)
    {
        // The tag is the tile's partition, set in getView. It becomes the target of every panel
        // action until the next long click.
        SelectedPartition = (PrivatePartition)v.getTag();
        View panel = findViewById(R.id.ButtonsLayout);
        panel.setVisibility(View.VISIBLE);
        // Returning true consumes the long press, so no ordinary click is fired for the same
        // touch.
        return true;
    }



    public void requestPermissions(){
        // The result handler reads grantResults by position, so the order of this array must match
        // the six checks there.
        String[] perms =new String[]{Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS};
        ActivityCompat.requestPermissions(this, perms, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Only on API levels above 22 and for request code 1. Runtime permissions apply only from
        // API 23, and 1 is the code used in requestPermissions. Each result slot is tested in the
        // same order as the requested array, and a toast is shown for each permission that was not
        // granted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && requestCode == 1) {
            if ((grantResults.length > 0)) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this, "Разрешение использования смс не получено",Toast.LENGTH_SHORT).show();
                }
                if (grantResults[1] != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this, "Разрешение на отправку смс не получено",Toast.LENGTH_SHORT).show();
                }
                if (grantResults[2] != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this, "Разрешение приём смс не получено",Toast.LENGTH_SHORT).show();
                }
                if (grantResults[3] != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this, "Разрешение на доп. информацию о телефоне не получено",Toast.LENGTH_SHORT).show();
                }
                if (grantResults[4] != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this, "Разрешение запись в память не получено",Toast.LENGTH_SHORT).show();
                }
                if (grantResults[5] != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this, "Разрешение использования списка контактов не получено",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
