/*
 * Lists a partition's outputs with their state and update time, and turns a tap on an output's
 * button into an on, off or refresh request to the host activity. Init stores the partition, and
 * Refresh copies its output list into OCs, the same list that backs the adapter built in
 * onCreateView, then notifies the adapter. Each row's button carries its position as a tag, and
 * itemClick reads the partition's current state at that position to choose the request. The
 * refresh button always asks for a refresh.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UnitOutputFrag extends Fragment implements View.OnClickListener {

    /**
     * Implemented by the host activity; output requests carry the 0-based list position.
     */
    public interface OnUnitOutputListener {
        void OnRefreshOutputs();
        void OnOutputOff(int i);
        void OnOutputOn(int i);
    }

    /**
     * Host activity cast in onAttach; a failed cast is only logged. It also serves as the
     * adapter's Context.
     */
    OnUnitOutputListener Owner;

    MonitorService.PrivatePartition Partition;
    ListView ocList;
    OutputArrayAdapter outputAdapter;
    View refreshBtn;
    /**
     * Backing list handed to the adapter; Refresh changes it in place rather than replacing it, so
     * the adapter keeps seeing current data.
     */
    ArrayList<MonitorService.PrivateOC> OCs = new ArrayList<>(0);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            Owner = (OnUnitOutputListener) activity;
        } catch (Exception e) {
            Log.d("---", "Alarma");
        }
    }

    /**
     * pos indexes Partition.OCs directly, which lines up with the displayed rows because Refresh
     * copies that list in order. On asks to switch off, Off asks to switch on, Unknown asks for a
     * refresh.
     */
    public void itemClick(Integer pos) {
        switch(Partition.OCs.get(pos).State) {
            case On: Owner.OnOutputOff(pos); break;
            case Off: Owner.OnOutputOn(pos); break;
            case Unknown: Owner.OnRefreshOutputs(); break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {

            view = inflater.inflate(R.layout.fragment_unit_outputs, container, false);
            ocList = (ListView) view.findViewById(R.id.ocList);
            // The adapter is built over OCs, which stays empty until Refresh fills it.
            outputAdapter = new OutputArrayAdapter((Context) Owner, R.layout.output_list_element, OCs);
            ocList.setAdapter(outputAdapter);
            refreshBtn = view.findViewById(R.id.RefreshBtn);
            refreshBtn.setOnClickListener(this);

        } catch (Exception e) {
            Log.d("---", "Alarma");
        }
        return view;
    }

    /**
     * Refresh needs the adapter from onCreateView, so call this after the view is created.
     */
    public void Init(MonitorService.PrivatePartition Partition) {
        this.Partition = Partition;
        Refresh();
    }

    @Override
    public void onClick(View v) {
        // Only the refresh button is registered with this listener, so any click here means
        // refresh.
        Owner.OnRefreshOutputs();
    }

    public void Refresh() {

        try {
            if (Partition != null) {
                // Clear and addAll keep the same list instance the adapter holds.
                OCs.clear();
                OCs.addAll(Partition.OCs);
                outputAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.d("---", "alarma");
        }
    }

    public class OutputArrayAdapter extends ArrayAdapter<MonitorService.PrivateOC> implements View.OnClickListener {

        int resource;

        public OutputArrayAdapter(Context context, int resource, List<MonitorService.PrivateOC> items) {
            super(context, resource, items);
            this.resource = resource;
        }

        /**
         * Takes a 1-based output number; labels 1 to 3 depend on the partition's output count.
         * E.g. output 2 reads Выход 2(D) with three outputs, Выход 2(L) with two, and Выход 2(R)
         * with any other count; 5 to 9 have fixed СКП12-01 labels and other numbers get Выход.
         */
        public String getOutputName(int i) {
            switch (i) {
                case 1: {
                    if (Partition.OCs.size() == 3) {
                        return "Выход 1(R)";
                    } else if (Partition.OCs.size() == 2) {
                        return "Выход 1(R)";
                    } else return "Выход 1(F)";
                }
                case 2: {
                    if (Partition.OCs.size() == 3) {
                        return "Выход 2(D)";
                    } else if (Partition.OCs.size() == 2) {
                        return "Выход 2(L)";
                    } else return "Выход 2(R)";
                }
                case 3: {
                    if (Partition.OCs.size() == 3) {
                        return "Выход 3(L)";
                    } else return "Выход 3(D)";
                }
                case 4: {
                    return "Выход 4(L)";
                }
                case 5: {
                    return  "СКП12-01: Выход 5(R)";
                }
                case 6: {
                    return  "СКП12-01: Выход 6(D)";
                }
                case 7: {
                    return "СКП12-01: Выход 7(L)";
                }
                case 8: {
                    return "СКП12-01: Реле 1";
                }
                case 9: {
                    return "СКП12-01: Реле 2";
                }
                default: return "Выход";
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LinearLayout userView = null;
            try {
                MonitorService.PrivateOC oc = getItem(position);

                // A new row is a LinearLayout with the resource inflated into it, which is why
                // reused rows are cast back to LinearLayout.
                if (convertView == null) {
                    userView = new LinearLayout(getContext());
                    LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    li.inflate(resource, userView, true);
                } else {
                    userView = (LinearLayout) convertView;
                }

                TextView headerTxt = (TextView) userView.findViewById(R.id.headerTxt);
                TextView dateTxt = (TextView) userView.findViewById(R.id.dateTxt);
                ImageView onOffBtn = (ImageView) userView.findViewById(R.id.onOffBtn);
                ImageView imageInfo = (ImageView) userView.findViewById(R.id.imageView1);

                // The adapter is the shared click listener; the tag carries the row position so
                // onClick knows which output was tapped.
                onOffBtn.setOnClickListener(this);
                onOffBtn.setTag(position);

                // Position is 0-based, output names are 1-based.
                headerTxt.setText(getOutputName(position + 1));
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy\nHH:mm:ss");
                dateTxt.setText(sdf.format(oc.StateUpdateTime));

                // On and Off differ only in the button icon; Unknown also greys the info icon.
                switch(oc.State) {
                    case On: {
                        onOffBtn.setImageResource(R.drawable.ic_trigger_on);
                        imageInfo.setImageResource(R.drawable.ic_output_info);
                        break;
                    }
                    case Off: {
                        onOffBtn.setImageResource(R.drawable.ic_trigger_off);
                        imageInfo.setImageResource(R.drawable.ic_output_info);
                        break;
                    }
                    case Unknown: {
                        onOffBtn.setImageResource(R.drawable.ic_trigger_unknown);
                        imageInfo.setImageResource(R.drawable.ic_output_info_grey);
                        break;
                    }
                }
            } catch (Exception e) {
                Log.d("---", "Alarma");
            }
            return userView;
        }

        @Override
        public void onClick(View v) {
            // Hands the tagged position to the fragment's itemClick.
            itemClick((Integer) v.getTag());
        }
    }
}
