/*
 * Displays a partition's latest readings in four sections (up to five temperature rows, two SIM
 * balances, battery and mains power state, and tamper state) and lets the user pick which sections
 * to request again. The host activity passes the partition to Init, which fills the views found in
 * onCreateView through Refresh, so the view must exist before Init runs. Clicking a section's
 * header or body flips that section's flag and recolours it. The refresh button sends the four
 * flags to the owning activity, and a long press on the temperature body asks it to clear
 * measures.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;

public class UnitMonitorFrag extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Sections a click can select; None matches no case in toggleCategory, so toggling it only
     * repaints the highlights.
     */
    public enum MeasureCategory {
        None,
        Temperature,
        Ballance,
        Power,
        TamperAndOthers
    }

    /**
     * Host activity cast in onAttach; it receives refresh and clean requests and is also the
     * Context for the toast.
     */
    OnUnitMonitorListener Owner;
    /**
     * Partition being shown, set by Init; while it is null, Refresh leaves the texts alone and
     * only category toggling still reacts to input.
     */
    MonitorService.PrivatePartition Partition;
    RelativeLayout RefreshBtn;

    /**
     * Temperature row k (1 to 5): Tk holds the measure name, TVk its value, TTk its update time,
     * and TkField is the row container hidden when no measure fills it.
     */
    TextView T1;
    TextView T2;
    TextView T3;
    TextView T4;
    TextView T5;
    TextView TV1;
    TextView TV2;
    TextView TV3;
    TextView TV4;
    TextView TV5;
    TextView TT1;
    TextView TT2;
    TextView TT3;
    TextView TT4;
    TextView TT5;

    View T1Field;
    View T2Field;
    View T3Field;
    View T4Field;
    View T5Field;

    /**
     * SIM slots 1 and 2: Bk is the label, BTk the balance update time, BVk the balance text.
     */
    TextView B1;
    TextView B2;
    TextView BT1;
    TextView BT2;
    TextView BV1;
    TextView BV2;

    /**
     * P1/PT1/PV1 form the battery line and P2/PT2/PV2 the mains line, as label, time and state
     * text.
     */
    TextView PT1; //AKB State
    TextView PT2; //Power State
    TextView P1;
    TextView P2;
    TextView PV1; //AKB State
    TextView PV2; //Power State

    /**
     * Tamper line: time and state text.
     */
    TextView TaT1;
    TextView TaV1;

    /**
     * Header and body pair per section; both take the same toggle category and highLightMesures
     * recolours them together.
     */
    View tempHeader;
    View tempBody;

    View ballanceHeader;
    View ballanceBody;

    View powerHeader;
    View powerBody;

    View tamperHeader;
    View tamperBody;

    /**
     * Sections chosen for the next refresh request; each starts unselected and is flipped by
     * toggleCategory.
     */
    boolean tempSelected = false;
    boolean ballanceSelected = false;
    boolean powerSelected = false;
    boolean tamperSelected = false;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        try {
            // A failed cast is swallowed, so Owner stays null if the activity does not implement
            // OnUnitMonitorListener.
            Owner = (OnUnitMonitorListener) activity;
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            // Everything below sits in one try block: an exception is logged and view is returned
            // as far as it got, null if inflation itself failed, with later fields left unset.
            view = inflater.inflate(R.layout.fragment_unit_monitor, container, false);

            RefreshBtn = (RelativeLayout) view.findViewById(R.id.RefreshBtn);
            RefreshBtn.setOnClickListener(this);
            T1 = (TextView) view.findViewById(R.id.T1Txt);
            T2 = (TextView) view.findViewById(R.id.T2Txt);
            T3 = (TextView) view.findViewById(R.id.T3Txt);
            T4 = (TextView) view.findViewById(R.id.T4Txt);
            T5 = (TextView) view.findViewById(R.id.T5Txt);
            TV1 = (TextView) view.findViewById(R.id.T1ValTxt);
            TV2 = (TextView) view.findViewById(R.id.T2ValTxt);
            TV3 = (TextView) view.findViewById(R.id.T3ValTxt);
            TV4 = (TextView) view.findViewById(R.id.T4ValTxt);
            TV5 = (TextView) view.findViewById(R.id.T5ValTxt);
            TT1 = (TextView) view.findViewById(R.id.T1TimeTxt);
            TT2 = (TextView) view.findViewById(R.id.T2TimeTxt);
            TT3 = (TextView) view.findViewById(R.id.T3TimeTxt);
            TT4 = (TextView) view.findViewById(R.id.T4TimeTxt);
            TT5 = (TextView) view.findViewById(R.id.T5TimeTxt);

            T1Field = view.findViewById(R.id.T1Field);
            T2Field = view.findViewById(R.id.T2Field);
            T3Field = view.findViewById(R.id.T3Field);
            T4Field = view.findViewById(R.id.T4Field);
            T5Field = view.findViewById(R.id.T5Field);

            B1 = (TextView) view.findViewById(R.id.Ballance1Txt);
            B2 = (TextView) view.findViewById(R.id.Ballance2Txt);
            BT1 = (TextView) view.findViewById(R.id.Ballance1TimeTxt);
            BT2 = (TextView) view.findViewById(R.id.Ballance2TimeTxt);
            BV1 = (TextView) view.findViewById(R.id.Ballance1ValTxt);
            BV2 = (TextView) view.findViewById(R.id.Ballance2ValTxt);

            PT1 = (TextView) view.findViewById(R.id.PowerAKBTimeTxt);
            PT2 = (TextView) view.findViewById(R.id.PowerMainTimeTxt);
            P1 = (TextView) view.findViewById(R.id.PowerAKBTxt);
            P2 = (TextView) view.findViewById(R.id.PowerMainTxt);
            PV1 = (TextView) view.findViewById(R.id.PowerAKBValTxt);
            PV2 = (TextView) view.findViewById(R.id.PowerMainValTxt);

            TaT1 = (TextView) view.findViewById(R.id.TamperTimeTxt);
            TaV1 = (TextView) view.findViewById(R.id.TamperTxt);

            tempHeader = view.findViewById(R.id.tempHeader);
            tempBody = view.findViewById(R.id.tempBody);
            // Header and body get separate listener objects carrying the same category, so a tap
            // on either flips the same flag.
            tempHeader.setOnClickListener(new OnMeasureClick(MeasureCategory.Temperature));
            tempBody.setOnClickListener(new OnMeasureClick(MeasureCategory.Temperature));
            // Only the temperature body takes a long press; onLongClick returns true, which
            // consumes the gesture so no toggle click follows it.
            tempBody.setOnLongClickListener(this);

            ballanceHeader = view.findViewById(R.id.ballanceHeader);
            ballanceBody = view.findViewById(R.id.ballanceBody);
            ballanceHeader.setOnClickListener(new OnMeasureClick(MeasureCategory.Ballance));
            ballanceBody.setOnClickListener(new OnMeasureClick(MeasureCategory.Ballance));

            powerHeader = view.findViewById(R.id.powerHeader);
            powerBody = view.findViewById(R.id.powerBody);
            powerHeader.setOnClickListener(new OnMeasureClick(MeasureCategory.Power));
            powerBody.setOnClickListener(new OnMeasureClick(MeasureCategory.Power));

            tamperHeader = view.findViewById(R.id.tamperHeader);
            tamperBody = view.findViewById(R.id.tamperBody);
            tamperHeader.setOnClickListener(new OnMeasureClick(MeasureCategory.TamperAndOthers));
            tamperBody.setOnClickListener(new OnMeasureClick(MeasureCategory.TamperAndOthers));

        } catch (Exception e) {
            Log.d("Alarma", "Alarma");
        }
        return view;
    }

    /**
     * Stores the partition and draws it at once; Refresh touches the views from onCreateView
     * without a guard, so call this only after the view exists.
     */
    public void Init(MonitorService.PrivatePartition Partition) {
        this.Partition = Partition;
        Refresh();
    }

    @Override
    public void onClick(View v) {
        // Only the refresh button uses this fragment as its click listener; the id check limits
        // the action to it.
        if (Partition != null) {
            if (v.getId() == R.id.RefreshBtn) {
                // Non-short-circuit OR of the four flags; with none selected the user gets the
                // toast instead of a request.
                if (tempSelected | ballanceSelected | powerSelected | tamperSelected) {
                    Owner.OnRefreshMeasures(tempSelected, ballanceSelected, powerSelected, tamperSelected);
                } else {
                    Toast.makeText((Context) Owner, "Не выбрана категория значений", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Flips one flag with XOR (true ^ true is false, false ^ true is true), then repaints all four
     * sections so the colours match the flags.
     */
    public void toggleCategory(MeasureCategory category) {
        switch (category) {
            case Ballance: ballanceSelected ^= true; break;
            case Power: powerSelected ^= true; break;
            case Temperature: tempSelected ^= true; break;
            case TamperAndOthers: tamperSelected ^= true; break;
        }
        highLightMesures();
    }

    /**
     * Selected sections get the highlight colour on both header and body; unselected ones go back
     * to opaque white.
     */
    public void highLightMesures() {

        if (tempSelected) {
            tempHeader.setBackgroundColor(0xFF82B3C4);
            tempBody.setBackgroundColor(0xFF82B3C4);
        } else {
            tempHeader.setBackgroundColor(0xFFFFFFFF);
            tempBody.setBackgroundColor(0xFFFFFFFF);
        }

        if (ballanceSelected) {
            ballanceHeader.setBackgroundColor(0xFF82B3C4);
            ballanceBody.setBackgroundColor(0xFF82B3C4);
        } else {
            ballanceHeader.setBackgroundColor(0xFFFFFFFF);
            ballanceBody.setBackgroundColor(0xFFFFFFFF);
        }

        if (powerSelected) {
            powerHeader.setBackgroundColor(0xFF82B3C4);
            powerBody.setBackgroundColor(0xFF82B3C4);
        } else {
            powerHeader.setBackgroundColor(0xFFFFFFFF);
            powerBody.setBackgroundColor(0xFFFFFFFF);
        }

        if (tamperSelected) {
            tamperHeader.setBackgroundColor(0xFF82B3C4);
            tamperBody.setBackgroundColor(0xFF82B3C4);
        } else {
            tamperHeader.setBackgroundColor(0xFFFFFFFF);
            tamperBody.setBackgroundColor(0xFFFFFFFF);
        }

    }

    public void Refresh() {
        // Sections are rewritten in order: temperature, SIM balances, power, tamper; after them
        // the highlights are reapplied.
        if (Partition != null) {

            //Температуры

            if (Partition.Unit.hasTemperature()) {

                tempHeader.setVisibility(View.VISIBLE);
                tempBody.setVisibility(View.VISIBLE);

                View Field;
                TextView TNTxt;
                TextView TNTimeTxt;
                TextView TNValTxt;

                // i is declared outside the loop so the clearing loop below resumes at the first
                // unused row; e.g. 2 measures fill rows 1 and 2, then rows 3 to 5 are blanked and
                // hidden.
                int i = 0;
                for (i=0; i<Partition.Measures.size(); i++) {

                    Field = null;
                    TNTxt = null;
                    TNTimeTxt = null;
                    TNValTxt = null;

                    // Maps list index to row views: index 0 to row 1, up to index 4 to row 5.
                    switch (i) {
                        case 0: TNTxt = T1; TNTimeTxt = TT1; TNValTxt = TV1; Field = T1Field; break;
                        case 1: TNTxt = T2; TNTimeTxt = TT2; TNValTxt = TV2; Field = T2Field; break;
                        case 2: TNTxt = T3; TNTimeTxt = TT3; TNValTxt = TV3; Field = T3Field; break;
                        case 3: TNTxt = T4; TNTimeTxt = TT4; TNValTxt = TV4; Field = T4Field; break;
                        case 4: TNTxt = T5; TNTimeTxt = TT5; TNValTxt = TV5; Field = T5Field; break;
                    }

                    MonitorService.PrivateMeasure Measure = Partition.Measures.get(i);

                    // Date and time on two lines: day/month/year, then hours:minutes:seconds.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy\nHH:mm:ss");
                    String TString = sdf.format(Measure.ValueUpdateTime);

                    TNTimeTxt.setText(TString);
                    TNTxt.setText(Measure.Name);
                    TNValTxt.setText(Measure.Value);
                    // Rows hidden by an earlier refresh with fewer measures are shown again here.
                    Field.setVisibility(View.VISIBLE);
                }

                //Если значений температуры не хватает на обоих (или на одном) канале, то их необходимо очистить, а также скрыть соответствующе поля.
                for (;i<5; i++) {
                    Field = null;
                    TNTxt = null;
                    TNTimeTxt = null;
                    TNValTxt = null;
                    switch (i) {
                        case 0: TNTxt = T1; TNTimeTxt = TT1; TNValTxt = TV1; Field = T1Field; break;
                        case 1: TNTxt = T2; TNTimeTxt = TT2; TNValTxt = TV2; Field = T2Field; break;
                        case 2: TNTxt = T3; TNTimeTxt = TT3; TNValTxt = TV3; Field = T3Field; break;
                        case 3: TNTxt = T4; TNTimeTxt = TT4; TNValTxt = TV4; Field = T4Field; break;
                        case 4: TNTxt = T5; TNTimeTxt = TT5; TNValTxt = TV5; Field = T5Field; break;
                    }
                    // Only the name text is cleared; time and value stay but are hidden along with
                    // the row container.
                    TNTxt.setText("");
                    Field.setVisibility(View.GONE);
                }

            } else {
                // Unit without temperature support: the whole section is hidden and its rows are
                // left as they were.
                tempHeader.setVisibility(View.GONE);
                tempBody.setVisibility(View.GONE);
            }

            //Балансы симок

            for (int i=0; i<Partition.Unit.Comms.size(); i++) {

                TextView BNTxt = null;
                TextView BNTimeTxt = null;
                TextView BNValTxt = null;
                switch (i) {
                    case 0: BNTxt = B1; BNTimeTxt = BT1; BNValTxt = BV1; break;
                    case 1: BNTxt = B2; BNTimeTxt = BT2; BNValTxt = BV2; break;
                }

                // A slot is written only when its balance text is non-empty; otherwise it keeps
                // what an earlier refresh put there.
                MonitorService.PrivateComm Comm = Partition.Unit.Comms.get(i);
                if (!Comm.Ballance.equals("")) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy\nHH:mm:ss");
                    String TString = sdf.format(Comm.BallanceUpdateTime);
                    BNTimeTxt.setText(TString);
                    // Label is 1-based: comm 0 shows SIM1:.
                    BNTxt.setText("SIM" + (i+1) + ":");
                    BNValTxt.setText(Comm.Ballance);
                }
            }

            //Если значений баланса нет, то их необходимо очистить
            for (int i=Partition.Unit.Comms.size(); i<2; i++) {
                // Slots past the comm count are blanked; e.g. a unit with one comm clears slot 2,
                // and one with none clears both.
                TextView BNTxt = null;
                TextView BNTimeTxt = null;
                TextView BNValTxt = null;
                switch (i) {
                    case 0: BNTxt = B1; BNTimeTxt = BT1; BNValTxt = BV1; break;
                    case 1: BNTxt = B2; BNTimeTxt = BT2; BNValTxt = BV2; break;
                }
                BNTxt.setText("");
                BNTimeTxt.setText("");
                BNValTxt.setText("");
            }

            //Состояние внешнего питания + аккумуляторная батарея

            String PTString;


            // A state of 256 blanks the battery line; any other value shows its time and the text
            // from getFacilityTextState.
            if (Partition.AKBAlarmState!=256) {

                PTString = new SimpleDateFormat("dd/MM/yyyy\nHH:mm:ss").format(Partition.AKBStateTime);

                PT1.setText(PTString);
                P1.setText("АКБ:");
                PV1.setText(Partition.getFacilityTextState(Partition.AKBAlarmState));

            } else {
                PT1.setText("");
                P1.setText("");
                PV1.setText("");
            }

            // Same rule for mains power, timed by MainPowerStateTime.
            if (Partition.PowerAlarmState!=256) {

                PTString = new SimpleDateFormat("dd/MM/yyyy\nHH:mm:ss").format(Partition.MainPowerStateTime);

                PT2.setText(PTString);
                P2.setText("220В:");
                PV2.setText(Partition.getFacilityTextState(Partition.PowerAlarmState));
            } else {
                PT2.setText("");
                PV2.setText("");
                P2.setText("");
            }


            //Состояние тампера \ аварии

            if (Partition.TamperAlarmState!=256) {

                PTString = new SimpleDateFormat("dd/MM/yyyy\nHH:mm:ss").format(Partition.TamperStateTime);
                TaT1.setText(PTString);

                String PStateString = "";

                // Zero gives Норма and bit 0x10 gives Авария; any other nonzero value without that
                // bit leaves the text empty.
                if (Partition.TamperAlarmState == 0x0 ) PStateString = "Норма";
                if( (Partition.TamperAlarmState & 0x10) == 0x10 ) PStateString = "Авария";
                TaV1.setText(PStateString);
            } else {
                TaT1.setText("");
                TaV1.setText("");
            }

        }
        // Runs even without a partition, so the colours always match the flags after a refresh.
        highLightMesures();
    }

    @Override
    public boolean onLongClick(View v) {
        // Asks the owner to clean measures only when a partition is loaded; true is returned
        // either way.
        if (Partition!=null) {
            Owner.OnCleanMeasures();
        }
        return true;
    }

    /**
     * Click listener bound to one category; every section header and body gets its own instance.
     */
    class OnMeasureClick implements View.OnClickListener {

        MeasureCategory measure;

        public OnMeasureClick(MeasureCategory measure){
            this.measure = measure;
        }
        @Override
        public void onClick(View v) {
            toggleCategory(this.measure);
        }
    }

    /**
     * Implemented by the host activity: OnRefreshMeasures gets the selection flags in temperature,
     * balance, power, tamper order, and OnCleanMeasures follows a long press on the temperature
     * body.
     */
    public interface OnUnitMonitorListener {
        void OnRefreshMeasures(boolean temperature, boolean ballance, boolean facilities, boolean tamper);
        void OnCleanMeasures();
    }
}
