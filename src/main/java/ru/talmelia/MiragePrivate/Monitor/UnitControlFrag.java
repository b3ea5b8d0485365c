/*
 * A fragment that shows one partition's guard state and its GPRS icon, and passes taps on its
 * controls to the hosting activity through OnUnitControlListener. onAttach captures the activity,
 * onCreateView binds the views, and Init then supplies the partition and redraws. Init and Refresh
 * write to the views, so they need onCreateView to have run first. The fragment only asks the
 * owner to act; a new state is shown only after another Init or Refresh call.
 */
package ru.talmelia.MiragePrivate.Monitor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class UnitControlFrag extends Fragment implements View.OnClickListener {

    /**
     * Callbacks the host activity implements so that it can act on taps.
     */
    public interface OnUnitControlListener {
        public void OnRefreshState();
        public void OnGuard();
        public void OnDisarm();
        public void OnCall();
        public void OnGPRS();
    }

    ImageView GuardStateImage;
    ImageView TubeImage;
    ImageView GPRSImage;
    View GuardStateBtn;
    MonitorService.PrivatePartition Partition;
    OnUnitControlListener Owner;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement the interface, the cast fails, the exception is
            // swallowed and Owner stays null.
            Owner = (OnUnitControlListener) activity;
        } catch (Exception ex) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View retval = null;
        try {
            retval = inflater.inflate(R.layout.fragment_unit_control,
                    container, false);
            GuardStateImage = (ImageView) retval
                    .findViewById(R.id.GuardStateImage);
            TubeImage = (ImageView) retval.findViewById(R.id.tubeImage);
            GPRSImage = (ImageView) retval.findViewById(R.id.gprsImage);
            GuardStateBtn = retval.findViewById(R.id.ChangeGuardStateBtn);
            GuardStateBtn.setOnClickListener(this);
            GuardStateImage.setOnClickListener(this);
            TubeImage.setOnClickListener(this);
            GPRSImage.setOnClickListener(this);
        } catch (Exception e) {
            Log.d("Alarma", "Alarma");
        }
        return retval;
    }

    public void Init(MonitorService.PrivatePartition partition) {
        Partition = partition;
        Refresh();
    }

    @Override
    public void onClick(View v) {
        // The action for a tap on the state image depends on the current state: Disarmed asks to
        // guard, OnDuty asks to disarm, and Unknown asks for a refresh; the pending and Refresh
        // states do nothing.
        if (v.getId() == R.id.GuardStateImage && Partition != null) {
            switch (Partition.guardState) {
            case Disarmed:
                Owner.OnGuard();
                break;
            case OnDuty:
                Owner.OnDisarm();
                break;
            case Unknown:
                Owner.OnRefreshState();
                break;
            default:
                break;
            }
        }
        // The button asks for a state refresh in every state, and all taps are ignored until Init
        // has supplied a partition.
        if (v.getId() == R.id.ChangeGuardStateBtn && Partition != null) {
            Owner.OnRefreshState();
        }
        if (v.getId() == R.id.tubeImage && Partition != null) {
            Owner.OnCall();
        }
        if (v.getId() == R.id.gprsImage && Partition != null) {
            Owner.OnGPRS();
        }
    }

    /**
     * Перерисовка
     **/
    public void Refresh() {
        if (Partition != null) {
            // The pending states and Refresh use the disarmed icon, so only OnDuty and Unknown
            // have icons of their own.
            switch (Partition.guardState) {
            case DisarmSent:
            case OnDutySent:
            case Refresh:
            case Disarmed:
                GuardStateImage.setImageDrawable(

                getResources().getDrawable(R.drawable.ic_disarmed_btn));
                break;
            case OnDuty:
                GuardStateImage.setImageDrawable(

                getResources().getDrawable(R.drawable.ic_armed_btn));
                break;
            case Unknown:
                GuardStateImage.setImageDrawable(

                getResources().getDrawable(R.drawable.ic_unknown_btn));
                break;
            }
            // The GPRS icon follows the unit's online flag; the tube icon is never redrawn.
            if (Partition.Unit.isOnLine) {
                GPRSImage.setImageDrawable(

                getResources().getDrawable(R.drawable.ic_gprs_online));
            } else {
                GPRSImage.setImageDrawable(

                getResources().getDrawable(R.drawable.ic_gprs));
            }
        }
    }

}
