/*
 * Shows one partition's events in a list fragment. Init stores the partition, and Refresh reloads
 * its events from the unit, drops those rejected by checkFilter, marks where a new date starts and
 * notifies the adapter. The adapter draws each row with an icon and colours chosen from the
 * event's Type bits. Taps on a row's border pane go to itemClick, which records the event's
 * unfiltered position and shows the action buttons. Button clicks are forwarded to the hosting
 * activity through OnUnitEventListener. Init must follow onCreateView, because Refresh notifies
 * the adapter that onCreateView creates.
 */
package ru.talmelia.MiragePrivate.Monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class UnitEventFrag extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener  {

    /**
     * Callbacks the hosting activity must implement; the fragment only forwards requests, and the
     * activity does the actual deleting, cleaning, handling and filter display.
     */
    public interface OnUnitEventListener {
        public void DeleteEvent(int index);
        public void OnCleanEvents();
        public void HandleAllEvents(MonitorService.PrivatePartition partition);
        public void ShowEventFilter();
    }
    /**
     * Set in onAttach; it stays null if the activity does not implement the interface, because the
     * cast failure is swallowed there.
     */
    OnUnitEventListener Owner;

    ListView EventsList;
    /**
     * Shared with the adapter, so Refresh edits this list in place and then calls
     * notifyDataSetChanged instead of replacing it.
     */
    ArrayList<MonitorService.PrivateEvent> Events = new ArrayList<>(0);
    EventArrayAdapter EventAdapter;
    MonitorService.PrivatePartition Partition;
    Button CleanBtn;
    public FrameLayout ButtonsLayout;
    Button handleAllBtn, removeEventBtn, filterBtn;
    /**
     * Position of the tapped event in the unfiltered list, or -1 while nothing has been tapped;
     * RemoveBtn does nothing until it is set.
     */
    int selectedEventPosition = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            Owner = (OnUnitEventListener) activity;
        } catch (Exception ex) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = null;
        try {
            myView = inflater.inflate(R.layout.fragment_unit_events, container, false);

            EventsList = (ListView) myView.findViewById(R.id.EventsList);
            // The owner is cast to Context, so this relies on onAttach having stored the activity
            // first.
            EventAdapter = new EventArrayAdapter((Context) Owner,R.layout.event_list_element, Events);
            EventsList.setAdapter(EventAdapter);
            EventsList.setOnItemClickListener(this);

            CleanBtn = (Button) myView.findViewById(R.id.CleanBtn);
            CleanBtn.setOnClickListener(this);
            ButtonsLayout = (FrameLayout) myView.findViewById(R.id.ButtonsLayout);

            handleAllBtn = (Button) myView.findViewById(R.id.HandleAllBtn);
            handleAllBtn.setOnClickListener(this);
            removeEventBtn = (Button) myView.findViewById(R.id.RemoveBtn);
            removeEventBtn.setOnClickListener(this);
            filterBtn = (Button) myView.findViewById(R.id.FilterBtn);
            filterBtn.setOnClickListener(this);

        } catch (Exception e) {
            Log.d("Alarma", "Alarma");
        }
        return myView;
    }

    /**
     * Must be called after onCreateView, since Refresh calls notifyDataSetChanged on EventAdapter,
     * which is created there.
     */
    public void Init(MonitorService.PrivatePartition partition) {
        Partition = partition;
        Refresh();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Clean and HandleAll are ignored until Init has supplied a partition.
            case R.id.CleanBtn:
                if (Partition!=null) {
                    Owner.OnCleanEvents();
                }
                break;

            case R.id.HandleAllBtn:
                if (Partition!=null) {
                    Owner.HandleAllEvents(Partition);
                    // The action buttons are hidden after a bulk handle or a delete and shown
                    // again only by the next itemClick.
                    ButtonsLayout.setVisibility(View.GONE);
                }
                break;

            case R.id.RemoveBtn:
                if (selectedEventPosition!=-1) {
                    // Passes the unfiltered position saved by itemClick, not the row's position in
                    // the filtered list.
                    Owner.DeleteEvent(selectedEventPosition);
                    ButtonsLayout.setVisibility(View.GONE);
                }
                break;

            case R.id.FilterBtn:
                Owner.ShowEventFilter();
                break;
        }
    }

    public class EventArrayAdapter extends ArrayAdapter<MonitorService.PrivateEvent> implements View.OnClickListener {
        int resource;

        public EventArrayAdapter(Context context, int resource, List<MonitorService.PrivateEvent> items) {
            super(context, resource, items);
            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MonitorService.PrivateEvent itm = null;
            LinearLayout newView  = null;
            try {
                itm = getItem(position);

                // A recycled row is reused as is; a new row wraps the inflated layout in a
                // LinearLayout so the later cast of convertView holds.
                if (convertView == null) {
                    newView = new LinearLayout(getContext());
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    inflater.inflate(resource, newView, true);
                } else {
                    newView = (LinearLayout) convertView;
                }

                TextView
                        DateTxt = (TextView) newView.findViewById(R.id.DateTxt),
                        TimeTxt = (TextView) newView.findViewById(R.id.TimeTxt),
                        MessageTxt = (TextView) newView.findViewById(R.id.MessageTxt),
                        UserTxt = (TextView) newView.findViewById(R.id.UserTxt);
                FrameLayout Border = (FrameLayout) newView.findViewById(R.id.BorderPane);
                LinearLayout EventPane = (LinearLayout) newView.findViewById(R.id.EventPane);
                ImageView EventIcon = (ImageView) newView.findViewById(R.id.EventIcon);
                Border.setOnClickListener(this);
                // The tag carries the row position so the adapter's onClick can pass it to
                // itemClick; the fragment's onItemClick is empty, so row taps only work through
                // this pane.
                Border.setTag(position);

                DateTxt.setText(itm.Date);
                TimeTxt.setText(itm.Time);
                MessageTxt.setText(itm.Message);
                UserTxt.setText(itm.User);

                // NewDate is set by Refresh, so only the first row of each run of equal dates
                // shows its date.
                if(itm.NewDate)
                    DateTxt.setVisibility(View.VISIBLE);
                else
                    DateTxt.setVisibility(View.GONE);

                int EvType = 0;

                // The checks run in a fixed order and each match overwrites the icon, so the last
                // matching bit decides the icon, and EvType keeps the last value set. Example:
                // Type 0x402 first sets EvType 3 via 0x400, then 0x002 sets EvType 2 and the
                // ic_alarm icon.
                if (itm.Type == 0) {
                    EventIcon.setImageResource(R.drawable.ic_normal);
                } else {
                    if ((itm.Type & 0x00000400) != 0) {
                        EvType = 3;
                        EventIcon.setImageResource(R.drawable.ic_onguard);
                    }

                    if ((itm.Type & 0x00000800) != 0) {
                        EvType = 4;
                        EventIcon.setImageResource(R.drawable.ic_disarm);
                    }

                    if ((itm.Type & 0x00000080) != 0) {
                        EvType = 1;
                        EventIcon.setImageResource(R.drawable.ic_level);
                    }

                    // Bits 0x200, 0x100, 0x004, 0x040, 0x008 and 0x020 change only the icon and
                    // leave EvType as earlier checks set it.
                    if ((itm.Type & 0x00000200) != 0) {
                        EventIcon.setImageResource(R.drawable.ic_telemetry);
                    }

                    if ((itm.Type & 0x00000100) != 0) {
                        EventIcon.setImageResource(R.drawable.ic_sabotage);
                    }

                    if ((itm.Type & 0x00000004) != 0) {
                        EventIcon.setImageResource(R.drawable.ic_warning);
                    }

                    if ((itm.Type & 0x00000040) != 0) {
                        EventIcon.setImageResource(R.drawable.ic_guardfaikure);
                    }

                    if ((itm.Type & 0x00000010) != 0) {
                        EvType = 1;
                        EventIcon.setImageResource(R.drawable.ic_failure);
                    }

                    if ((itm.Type & 0x00000008) != 0) {
                        EventIcon.setImageResource(R.drawable.ic_break);
                    }

                    if ((itm.Type & 0x00000020) != 0) {
                        EventIcon.setImageResource(R.drawable.ic_suppres);
                    }

                    if ((itm.Type & 0x00000002) != 0){
                        EvType = 2;
                        EventIcon.setImageResource(R.drawable.ic_alarm);
                    }

                    if ((itm.Type & 0x00000001) != 0) {
                        EvType = 2;
                        EventIcon.setImageResource(R.drawable.ic_fire);
                    }
                }

                // Picks the row background and the colour of the time, message and user texts; the
                // date text colour is never changed here.
                switch (EvType) {
                    case 0:
                        EventPane.setBackgroundColor(0xddffffff);
                        TimeTxt.setTextColor(0xdd086d8f);
                        MessageTxt.setTextColor(0xdd086d8f);
                        UserTxt.setTextColor(0xdd086d8f);
                        break;

                    case 1:
                        EventPane.setBackgroundColor(0xddffa64d);
                        TimeTxt.setTextColor(0xddffffff);
                        MessageTxt.setTextColor(0xddffffff);
                        UserTxt.setTextColor(0xddffffff);
                        break;

                    case 2:
                        EventPane.setBackgroundColor(0xddd93600);
                        TimeTxt.setTextColor(0xddffffff);
                        MessageTxt.setTextColor(0xddffffff);
                        UserTxt.setTextColor(0xddffffff);
                        break;

                    case 3:
                        EventPane.setBackgroundColor(0xdd008c00);
                        TimeTxt.setTextColor(0xddffffff);
                        MessageTxt.setTextColor(0xddffffff);
                        UserTxt.setTextColor(0xddffffff);
                        break;

                    case 4:
                        EventPane.setBackgroundColor(0xdd086d8f);
                        TimeTxt.setTextColor(0xddffffff);
                        MessageTxt.setTextColor(0xddffffff);
                        UserTxt.setTextColor(0xddffffff);
                        break;
                }
            } catch (Exception ex) {
                // On any failure the row is returned as far as it got, which may be null if
                // getItem or the cast failed.
                Log.d("Alarma", "Alarma");
            }

            return newView;
        }

        @Override
        public void onClick(View view){
            // The tag is the row position set in getView; it indexes the filtered Events list.
            int index = (Integer) view.getTag();
            itemClick(index);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
    }

    /**
     * Returns true as soon as any enabled category matches, in the order below, and false if none
     * does. It needs Owner to be a UnitACtivity, since all flags are read from its Service.
     */
    public Boolean checkFilter(MonitorService.PrivateEvent ev) {
        //показвать все события
        if(((UnitACtivity)Owner).Service.event_showAll == true)
            return  true;

        //показывать события с пометкой "(кв)"
        if(((UnitACtivity)Owner).Service.event_showRecs == true){
            // Substring test on the message text; a null Message would throw here.
            if (ev.Message.contains("(кв)") == true)
                return  true;
        }

        //показывать события с температурой
        if(((UnitACtivity)Owner).Service.event_showTemp == true) {
            // True when the message ends with "C"; an empty message also passes, because both
            // sides are -1.
            if(ev.Message.lastIndexOf("C") == (ev.Message.length() - 1))
                return  true;
        }
        //показывать события о балансе
        if(((UnitACtivity)Owner).Service.event_showBallance == true) {
            if(ev.Message.contains("аланс"))
                return  true;
        }

        //показывать события об охране
        if(((UnitACtivity)Owner).Service.event_showGuard == true) {
            //ключевые слова
            if(ev.Message.contains("охран"))
                return  true;
        }

        //показывать тревожные события
        if(((UnitACtivity)Owner).Service.event_showAlarm == true) {
            //код события
            if((ev.Type & 0x00000002)!=0){
                // The alarm category accepts bits 0x002, 0x001, 0x020 or 0x100.
                return true;
            }

            if((ev.Type & 0x00000001)!=0){
                return  true;
            }

            if((ev.Type & 0x00000020)!=0){
                return  true;
            }

            if((ev.Type & 0x00000100)!=0){
                return  true;
            }
        }

        //показывать события о неисправностях
        if(((UnitACtivity)Owner).Service.event_showBreak == true) {

            // The breakdown category accepts bits 0x008, 0x010 or 0x080.
            if((ev.Type & 0x00000008)!=0){
                return  true;
            }

            if((ev.Type & 0x00000010)!=0){
                return  true;
            }

            if((ev.Type & 0x00000080)!=0){
                return  true;
            }

        }

        return false;
    }

    public void Refresh() {
        if (Partition != null) {
            // Reloads from the unit on every call, so earlier filtering does not build up across
            // refreshes.
            Events.clear();
            Events.addAll(Partition.Unit.GetEvents(Partition.Idx));

            // idx keeps the position in the unfiltered list
            int idx = 0;
            // idx counts every event, kept or removed, so each kept event records its position in
            // the unfiltered list. Example: A, B, C with B filtered out gives A idx 0 and C idx 2.
            // After a removal, i steps back so the next event, now moved down one place, is
            // checked too.
            for(int i = 0;i < Events.size();i++) {
                MonitorService.PrivateEvent ev = Events.get(i);
                if(checkFilter(ev) == true) {
                    // This writes into the event objects returned by GetEvents, and itemClick
                    // later reads that value.
                    ev.idx = idx;
                }
                else {
                    Events.remove(i);
                    i--;
                }
                idx++;
            }

            String lastDate = "";
            // Runs over the kept events only, so a date header follows whatever the filter left.
            for(int i=0; i<Events.size(); i++) {
                MonitorService.PrivateEvent ev = Events.get(i);
                if (!ev.Date.equals(lastDate)) {
                    lastDate = ev.Date;
                    ev.NewDate = true;
                } else
                    ev.NewDate = false;
            }
            EventAdapter.notifyDataSetChanged();
            // Opening or refreshing the list counts as reading its events, so the partition's
            // unread counter is reset after each reload.
            Partition.zeroUnreadEventsCount();
        }
    }

    public void itemClick(int index) {
        // Converts the filtered row position into the unfiltered one that DeleteEvent expects.
        selectedEventPosition = Events.get(index).idx;
        ButtonsLayout.setVisibility(View.VISIBLE);
    }
}
