/*
 * Shows and edits one unit's settings: its type, up to four partitions with names and
 * descriptions, a password, two phone numbers, a SIM choice and one flag that is shown for only
 * one type. onCreate binds the widgets, reads the settings from the starting intent into fields
 * and calls Refresh, which writes those fields back into the widgets. Clicks on the type and
 * partition panes first copy the edited text into the fields, then start child editors; their
 * results in onActivityResult reshape the arrays and call Refresh again. Save gathers the widgets
 * into the fields and returns them all as extras before finishing.
 */
package ru.talmelia.MiragePrivate.Monitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Edits one unit's settings. Values arrive as intent extras and go back to the caller with
 * RESULT_CANCELED on Save. The child editors started here must also answer with RESULT_CANCELED,
 * since onActivityResult accepts nothing else.
 */
public class UnitCard extends Activity implements View.OnClickListener {

    TextView ControllerTypeTxt;
    TextView PartitionList;
    /**
     * The four-slot widget arrays are indexed by position in PartitionIdx, so at most four
     * partitions can be shown.
     */
    EditText[] PartitionNameEdt = new EditText[4];
    EditText[] DescriptionEdt = new EditText[4];
    TextView[] PartIdx = new TextView[4];
    EditText UnitPasswrdEdt;
    EditText[] UnitPhoneEdt = new EditText[2];
    CheckBox Skp12Check;
    CheckBox[] SIMCheck = new CheckBox[2];
    ImageView ContatsSim1Btn;
    ImageView ContatsSim2Btn;
    Button SaveBtn;
    View Skp12WrapPane;
    View Skp12Pane;
    View PartitionPane;
    View ControllerTypeCmb;

    // Параметры редактируемого устройства
    int UnitType;
    /**
     * Partition numbers, used as 1 to 4 since onActivityResult subtracts one from each to pick a
     * slot in a four-slot buffer; PartitionName and Description run parallel to it by position.
     */
    int[] PartitionIdx;
    String[] PartitionName;
    String[] Description;
    String UnitPassword;
    /**
     * Phones[i] is edited in UnitPhoneEdt[i], and there are only two such fields.
     */
    String[] Phones;
    /**
     * Refresh treats 2 as the second SIM and any other value as the first.
     */
    int SelectedSIM;
    boolean isSkp12Select;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Стандартный макет
            setContentView(R.layout.unitcard);

            // Убираю стандартный заголовок
            View TitlePane = getWindow().findViewById(android.R.id.title);
            if (TitlePane != null) {
                View MainPane = (View) TitlePane.getParent();
                if (MainPane != null)
                    MainPane.setVisibility(View.GONE);
            }
            // Компоненты настройки
            ControllerTypeCmb = findViewById(R.id.ControllerTypeCmb);
            ControllerTypeCmb.setOnClickListener(this);
            Skp12Pane = findViewById(R.id.Skp12Pane);
            Skp12WrapPane = findViewById(R.id.Skp12WrapPane);
            PartitionPane = findViewById(R.id.PartitionsPane);
            PartitionPane.setOnClickListener(this);
            ControllerTypeTxt = (TextView) findViewById(R.id.ControllerTypeTxt);
            PartitionList = (TextView) findViewById(R.id.PartitionList);
            PartitionNameEdt[0] = (EditText) findViewById(R.id.NameEdt1);
            PartitionNameEdt[1] = (EditText) findViewById(R.id.NameEdt2);
            PartitionNameEdt[2] = (EditText) findViewById(R.id.NameEdt3);
            PartitionNameEdt[3] = (EditText) findViewById(R.id.NameEdt4);
            DescriptionEdt[0] = (EditText) findViewById(R.id.DescriptionEdt1);
            DescriptionEdt[1] = (EditText) findViewById(R.id.DescriptionEdt2);
            DescriptionEdt[2] = (EditText) findViewById(R.id.DescriptionEdt3);
            DescriptionEdt[3] = (EditText) findViewById(R.id.DescriptionEdt4);
            PartIdx[0] = (TextView) findViewById(R.id.PartIdx1);
            PartIdx[1] = (TextView) findViewById(R.id.PartIdx2);
            PartIdx[2] = (TextView) findViewById(R.id.PartIdx3);
            PartIdx[3] = (TextView) findViewById(R.id.PartIdx4);
            UnitPasswrdEdt = (EditText) findViewById(R.id.PasswordEdt);
            UnitPhoneEdt[0] = (EditText) findViewById(R.id.Phone1Edt);
            UnitPhoneEdt[1] = (EditText) findViewById(R.id.Phone2Edt);
            SIMCheck[0] = (CheckBox) findViewById(R.id.SendWithSMS1Chk);
            SIMCheck[1] = (CheckBox) findViewById(R.id.SendWithSMS2Chk);
            Skp12Check = (CheckBox) findViewById(R.id.Skp12Chk);
            ContatsSim1Btn = (ImageView) findViewById(R.id.ContatsSim1Btn);
            ContatsSim1Btn.setOnClickListener(this);
            ContatsSim2Btn = (ImageView) findViewById(R.id.ContatsSim2Btn);
            ContatsSim2Btn.setOnClickListener(this);
            SaveBtn = (Button) findViewById(R.id.SaveBtn);
            SaveBtn.setOnClickListener(this);
            SIMCheck[0].setOnClickListener(this);
            SIMCheck[1].setOnClickListener(this);
            Skp12Check.setOnClickListener(this);

            // Вынимаю параметры
            Intent prm = getIntent();
            // A missing extra falls back to type code 54, which Refresh shows with the partition
            // pane and without the Skp12 panes.
            UnitType = prm.getIntExtra("UnitType", 54);
            PartitionIdx = prm.getIntArrayExtra("PartitionIdx");
            PartitionName = prm.getStringArrayExtra("PartitionName");
            Description = prm.getStringArrayExtra("Description");
            UnitPassword = prm.getStringExtra("UnitPassword");
            Phones = prm.getStringArrayExtra("Phones");
            SelectedSIM = prm.getIntExtra("SelectedSIM", 1);
            isSkp12Select = prm.getBooleanExtra("isSkp12Select", false);

            // Fills every widget from the fields just read; nothing is shown before this call.
            Refresh();
        } catch (Exception ex) {
            Log.d("Alarma", "Alarma");
        }
    }

    /**
     * Перерисовка
     **/
    public void Refresh() {
        try {

            // Each known code sets the title text and the pane visibility: 74 and 78 hide the
            // partition pane, and only 85 shows the Skp12 panes; an unknown code leaves the title
            // and panes as they were.
            switch (UnitType) {
                case 48:
                    ControllerTypeTxt.setText("Мираж-GSM-A4-03");
                    PartitionPane.setVisibility(View.VISIBLE);
                    Skp12Pane.setVisibility(View.GONE);
                    Skp12WrapPane.setVisibility(View.GONE);
                    break;
                case 52:
                    ControllerTypeTxt.setText("Мираж-GSM-A8-01");
                    PartitionPane.setVisibility(View.VISIBLE);
                    Skp12Pane.setVisibility(View.GONE);
                    Skp12WrapPane.setVisibility(View.GONE);
                    break;
                case 54:
                    ControllerTypeTxt.setText("Мираж-GSM-A4-02");
                    PartitionPane.setVisibility(View.VISIBLE);
                    Skp12Pane.setVisibility(View.GONE);
                    Skp12WrapPane.setVisibility(View.GONE);
                    break;
                case 74:
                    ControllerTypeTxt.setText("Мираж-GSM-AXR-01");
                    PartitionPane.setVisibility(View.GONE);
                    Skp12Pane.setVisibility(View.GONE);
                    Skp12WrapPane.setVisibility(View.GONE);
                    break;
                case 78:
                    ControllerTypeTxt.setText("Мираж-GSM-AX4-01");
                    PartitionPane.setVisibility(View.GONE);
                    Skp12Pane.setVisibility(View.GONE);
                    Skp12WrapPane.setVisibility(View.GONE);
                    break;
                case 85:
                    ControllerTypeTxt.setText("Мираж-GSM-A8-03");
                    PartitionPane.setVisibility(View.VISIBLE);
                    Skp12Pane.setVisibility(View.VISIBLE);
                    Skp12WrapPane.setVisibility(View.VISIBLE);
                    break;
            }
            // Builds a space-led list of the partition numbers, for example PartitionIdx {1, 3}
            // gives " 1 3".
            String partlst = "";
            int idx = 0;
            // idx is declared outside the loop so the next loop carries on from the first unused
            // row and hides it.
            for (; idx < PartitionIdx.length; idx++) {
                // An empty name gets a default from its position plus one; a null entry throws on
                // equals, and that throw is caught to give the same default.
                try {
                    if (PartitionName[idx].equals("")) {
                        PartitionName[idx] = "Раздел" + " " + (idx + 1);
                    }
                } catch (Exception ex) {
                    PartitionName[idx] = "Раздел" + " " + (idx + 1);
                }
                partlst += " " + Integer.toString(PartitionIdx[idx]);
                PartitionNameEdt[idx].setVisibility(View.VISIBLE);
                PartitionNameEdt[idx].setText(PartitionName[idx]);
                PartIdx[idx].setVisibility(View.VISIBLE);
                PartIdx[idx].setText(Integer.toString(PartitionIdx[idx]));
                DescriptionEdt[idx].setText(Description[idx]);
                DescriptionEdt[idx].setVisibility(View.VISIBLE);
            }
            // Rows past the partition count are hidden, so three partitions leave only the fourth
            // row hidden.
            for (; idx < 4; idx++) {
                PartitionNameEdt[idx].setVisibility(View.GONE);
                PartIdx[idx].setVisibility(View.GONE);
                DescriptionEdt[idx].setVisibility(View.GONE);
            }
            PartitionList.setText(partlst);
            // The first number label follows the partition pane, so it is hidden for the types
            // that hide that pane.
            PartIdx[0].setVisibility(PartitionPane.getVisibility());
            UnitPasswrdEdt.setText(UnitPassword);
            // Copies phones by position into the two phone fields.
            for (int i = 0; i < Phones.length; i++) {
                UnitPhoneEdt[i].setText(Phones[i]);
            }
            Skp12Check.setChecked(isSkp12Select);
            // Exactly one SIM box ends up checked, matching how onClick keeps them as a pair.
            if (SelectedSIM == 2) {
                SIMCheck[0].setChecked(false);
                SIMCheck[1].setChecked(true);
            } else {
                SIMCheck[0].setChecked(true);
                SIMCheck[1].setChecked(false);
            }
        } catch (Exception ex) {
            Log.d("Alarma", "Alarma");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Обработка нажатий
     **/
    @Override
    public void onClick(View v) {
        // Редактируем разделы
        if (v.getId() == R.id.PartitionsPane) {
            // Сберегаю текущие данные
            for (int idx = 0; idx < PartitionName.length; idx++) {
                // Edited text must be copied into the fields before the child starts, because its
                // result calls Refresh, which rewrites every field from these arrays and would
                // wipe unsaved typing.
                PartitionName[idx] = PartitionNameEdt[idx].getText().toString();
                Description[idx] = DescriptionEdt[idx].getText().toString();
            }
            for (int i = 0; i < Phones.length; i++) {
                Phones[i] = UnitPhoneEdt[i].getText().toString();
            }
            UnitPassword = UnitPasswrdEdt.getText().toString();
            // Запускаю
            // Редактирование разделов
            Intent prm = new Intent(this, PartitionsActivity.class);
            // Only the partition numbers are sent; names and descriptions stay here and are
            // remapped by number when request code 2 returns.
            prm.putExtra("PartitionIdx", PartitionIdx);
            startActivityForResult(prm, 2);
        }
        // Редактирую тип прибора
        if (v.getId() == R.id.ControllerTypeCmb) {
            // Сберегаю текущие данные
            for (int idx = 0; idx < PartitionName.length; idx++) {
                PartitionName[idx] = PartitionNameEdt[idx].getText().toString();
                Description[idx] = DescriptionEdt[idx].getText().toString();
            }
            for (int i = 0; i < Phones.length; i++) {
                Phones[i] = UnitPhoneEdt[i].getText().toString();
            }
            UnitPassword = UnitPasswrdEdt.getText().toString();
            Intent prm = new Intent(this, TypesActivity.class);
            // Request code 1 sends the result to the type branch of onActivityResult.
            startActivityForResult(prm, 1);
        }
        if (v.getId() == R.id.Skp12Chk) {
            // The field follows the box after each click, and Refresh sets the box back from the
            // field.
            if (Skp12Check.isChecked()) {
                isSkp12Select = true;
            } else {
                isSkp12Select = false;
            }
        }
        // Выбор SIM номера
        if (v.getId() == R.id.SendWithSMS1Chk) {
            // Clicking one SIM check keeps it checked and unchecks the other, so the two act as a pair.
            SelectedSIM = 1;
            SIMCheck[0].setChecked(true);
            SIMCheck[1].setChecked(false);
        }
        if (v.getId() == R.id.SendWithSMS2Chk) {
            SelectedSIM = 2;
            SIMCheck[0].setChecked(false);
            SIMCheck[1].setChecked(true);
        }
        // Выбор из контактов для SIM 1
        if (v.getId() == R.id.ContatsSim1Btn) {
            Intent prm = new Intent(this, ContatsActivity.class);
            // Request codes 101 and 102 choose which phone field gets the number picked from the
            // contacts.
            startActivityForResult(prm, 101);
        }
        // Выбор из контактов для SIM 2
        if (v.getId() == R.id.ContatsSim2Btn) {
            Intent prm = new Intent(this, ContatsActivity.class);
            startActivityForResult(prm, 102);
        }
        // Сохранить
        if (v.getId() == R.id.SaveBtn) {
            // Сберегаю текущие данные
            for (int idx = 0; idx < PartitionName.length; idx++) {
                PartitionName[idx] = PartitionNameEdt[idx].getText().toString();
                Description[idx] = DescriptionEdt[idx].getText().toString();
                // A blank name is saved under a default built from its position plus one, so a
                // blank second row is saved with suffix 2.
                if (PartitionName[idx].equals("")) {
                    PartitionName[idx] = "Раздел" + " " + (idx + 1);
                }
            }
            // A new two-slot array makes the result carry exactly two phones, whatever length
            // arrived in the intent.
            Phones = new String[2];
            for (int i = 0; i < Phones.length; i++) {
                Phones[i] = UnitPhoneEdt[i].getText().toString();
            }
            UnitPassword = UnitPasswrdEdt.getText().toString();
            Intent prm = new Intent();
            prm.putExtra("UnitType", UnitType);
            prm.putExtra("PartitionIdx", PartitionIdx);
            prm.putExtra("PartitionName", PartitionName);
            prm.putExtra("UnitPassword", UnitPassword);
            prm.putExtra("Phones", Phones);
            prm.putExtra("Description", Description);
            prm.putExtra("SelectedSIM", SelectedSIM);
            prm.putExtra("isSkp12Select", isSkp12Select);
            // The result uses the same eight extra keys that onCreate reads, so it has the same
            // shape as the starting intent.
            setResult(RESULT_CANCELED, prm);
            finish();
        }

    }

    /**
     * Реакция на завершение внешней активности
     **/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without an intent are ignored in every branch.
        if (data == null)
            return;
        // Выбор из контактов
        if (requestCode == 101 && resultCode == RESULT_CANCELED) {
            String PhoneNumber = data.getStringExtra("PhoneNumber");
            // The picked number goes straight into the field without Refresh; the Phones array
            // takes it only when onClick copies the fields again.
            UnitPhoneEdt[0].setText(PhoneNumber);
        }
        if (requestCode == 102 && resultCode == RESULT_CANCELED) {
            String PhoneNumber = data.getStringExtra("PhoneNumber");
            UnitPhoneEdt[1].setText(PhoneNumber);
        }
        // Изменен тип прибора
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            // A missing type extra falls back to 54, as in onCreate.
            UnitType = data.getIntExtra("UnitType", 54);

            // Раздела нет
            if (UnitType == 78 || UnitType == 74) {
                String name = PartitionName[0];
                PartitionName = new String[1];
                PartitionIdx = new int[1];
                Description = new String[1];
                PartitionName[0] = name;
                PartitionIdx[0] = 1;
                Description[0] = "";
            }
            Refresh();
        }
        // Изменена конфигурация разделов и пультов
        if (requestCode == 2 && resultCode == RESULT_CANCELED) {
            // Сберегу имена разделов
            String[] partlst = new String[4];
            String[] desclst = new String[4];
            for (int idx = 0; idx < PartitionName.length; idx++) {
                partlst[PartitionIdx[idx] - 1] = PartitionName[idx];
                desclst[PartitionIdx[idx] - 1] = Description[idx];
            }
            // Выделяю массив разделов
            PartitionIdx = data.getIntArrayExtra("PartitionIdx");

            // Names are rebuilt in the order of the returned numbers; continuing the example, a
            // return of {3, 4} gives {C, null}, and Refresh then turns the null into the default
            // for position two.
            PartitionName = new String[PartitionIdx.length];
            Description = new String[PartitionIdx.length];
            for (int idx = 0; idx < PartitionIdx.length; idx++) {
                PartitionName[idx] = partlst[PartitionIdx[idx] - 1];
                Description[idx] = desclst[PartitionIdx[idx] - 1];
            }
            Refresh();
        }

    }
}
