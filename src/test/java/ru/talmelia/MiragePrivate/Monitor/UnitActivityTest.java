package ru.talmelia.MiragePrivate.Monitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The partition screen UnitACtivity and its control, events, monitor and outputs tabs. */
public class UnitActivityTest extends AppTest {
    static final String PW = "1234";
    Panel panel;

    /** Opens partition 1 of the unit in that row of MainActivity's list, as a tap on its cell does. */
    UnitACtivity open(int row, int outputs) {
        panel = new Panel(PHONE, PW, outputs);
        MainActivity main = openMain();
        ((ListView) main.findViewById(R.id.UnitList)).getChildAt(row).findViewById(R.id.ElementBorder1).performClick();
        idle();
        return next(main, UnitACtivity.class);
    }

    /** A tab click; the pager's settle scroll runs in frames that Robolectric never draws, so they are played here. */
    static void tab(UnitACtivity a, int id) {
        click(a, id);
        for (int t = 0; t < 40; t++) {
            PhoneNetwork.idle(20);
            a.Pager.computeScroll();
        }
        idle();
    }

    static void tap(View v) {
        v.performClick();
        idle();
    }

    static int img(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The modal frame's question after tapping v. */
    static String ask(UnitACtivity a, View v) {
        tap(v);
        assertEquals(View.VISIBLE, a.ModalFrame.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.YesBtn).getVisibility());
        return text(a.findViewById(R.id.ProgressTxt));
    }

    /** Yes on the modal frame: the command goes and the pending frame shows. */
    static void yes(UnitACtivity a) {
        click(a, R.id.YesBtn);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ProgressBar).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.StopOperationBtn).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.YesBtn).getVisibility());
        assertEquals("Выполняется", text(a.findViewById(R.id.ProgressTxt)));
    }

    String last() {
        return panel.received.get(panel.received.size() - 1);
    }

    /** The list's row at position i, scrolled into view. */
    static View row(ListView l, int i) {
        l.setSelection(i);
        idle();
        return l.getChildAt(i - l.getFirstVisiblePosition());
    }

    /** An SMS from the unit at that moment. */
    static void sms(String text, long time) {
        PhoneNetwork.send(PHONE, text, time);
        idle();
    }

    // ---------------------------------------------------------------- 9 Control tab

    @Test
    public void guardImageAsksByStateSendsAndShowsTheReply() {
        addUnit(54, PW, 1);
        UnitACtivity a = open(0, 2);
        View guard = a.findViewById(R.id.GuardStateImage);
        assertEquals(R.drawable.ic_unknown_btn, img(guard));
        assertEquals("Обновить\nсостояние\nконтроллера?", ask(a, guard));
        yes(a);
        assertEquals(PW + " STATE 1", last());
        PhoneNetwork.idle(2000);
        assertEquals(R.drawable.ic_disarmed_btn, img(guard));
        assertEquals(View.GONE, a.ModalFrame.getVisibility());

        assertEquals("Поставить на охрану?", ask(a, guard));
        yes(a);
        assertEquals(PW + " ARM 1", last());
        PhoneNetwork.idle(2000);
        assertEquals(R.drawable.ic_armed_btn, img(guard));

        // Stop while disarming brings the armed state back
        assertEquals("Снять с охраны?", ask(a, guard));
        yes(a);
        assertEquals(PW + " DISARM 1", last());
        assertEquals(R.drawable.ic_disarmed_btn, img(guard));
        click(a, R.id.StopOperationBtn);
        assertEquals(View.GONE, a.ModalFrame.getVisibility());
        assertEquals(R.drawable.ic_armed_btn, img(guard));
        assertEquals(MonitorService.GuardState.OnDuty, a.Partition.guardState);

        // No sends nothing
        int sent = panel.received.size();
        ask(a, guard);
        click(a, R.id.NoBtn);
        assertEquals(View.GONE, a.ModalFrame.getVisibility());
        assertEquals(sent, panel.received.size());
    }

    @Test
    public void tubeDialsTheUnitOrSaysThereIsNoNumber() {
        MonitorService.PrivateUnit unit = addUnit(54, PW, 1);
        UnitACtivity a = open(0, 2);
        assertEquals("Совершить звонок на прибор?", ask(a, a.findViewById(R.id.tubeImage)));
        click(a, R.id.YesBtn);
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals(PHONE, dial.getData().getSchemeSpecificPart());
        assertEquals(View.GONE, a.ModalFrame.getVisibility());

        unit.Comms.get(0).Phone = "";
        ask(a, a.findViewById(R.id.tubeImage));
        click(a, R.id.YesBtn);
        assertEquals("Не указаны номера телефонов", ShadowToast.getTextOfLatestToast());
        Intent none = shadowOf(a).getNextStartedActivity();
        assertTrue(none == null || !Intent.ACTION_DIAL.equals(none.getAction()));
    }

    @Test
    public void gprsSettingsAreCheckedKeptAndSentAndTheReplyShowsTheUnitOnline() {
        addUnit(54, PW, 1);
        UnitACtivity a = open(0, 2);
        View gprs = a.findViewById(R.id.gprsImage);
        assertEquals(R.drawable.ic_gprs, img(gprs));
        tap(gprs);
        GPRSConnectACtivity g = next(a, GPRSConnectACtivity.class);
        EditText address = g.findViewById(R.id.AddressEdt), port = g.findViewById(R.id.PortEdt), time = g.findViewById(R.id.DurationEdt);
        assertEquals(Arrays.asList("", "8088", "60"), Arrays.asList(text(address), text(port), text(time)));
        String[][] steps = {{"", "8088", "60", "Не задан адрес подключения"},
                {"gprs.example.ru", "80a", "60", "Ошибка в формате порта"},
                {"gprs.example.ru", "9000", "", "Ошибка в формате времени подключения"}};
        for (String[] s : steps) {
            address.setText(s[0]);
            port.setText(s[1]);
            time.setText(s[2]);
            click(g, R.id.ConnectBtn);
            assertEquals(s[3], ShadowToast.getTextOfLatestToast());
            assertFalse(g.isFinishing());
        }
        time.setText("30");
        click(g, R.id.ConnectBtn);
        assertTrue(g.isFinishing());
        returnResult(a, g);
        assertEquals(PW + " GPRS gprs.example.ru 9000 30", last());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ru.talmelia.MiragePrivate.Monitor", 0);
        assertEquals("gprs.example.ru", prefs.getString("gprsAddress", ""));
        assertEquals(9000, prefs.getInt("gprsPort", 0));
        assertEquals(30, prefs.getInt("gprsDuration", 0));

        PhoneNetwork.idle(2000);
        assertEquals(R.drawable.ic_gprs_online, img(gprs));

        tap(gprs);
        g = next(a, GPRSConnectACtivity.class);
        assertEquals("gprs.example.ru", text(g.findViewById(R.id.AddressEdt)));
        assertEquals("9000", text(g.findViewById(R.id.PortEdt)));
        assertEquals("30", text(g.findViewById(R.id.DurationEdt)));
    }

    // ---------------------------------------------------------------- 10 Events tab

    static final long NOON = new java.util.GregorianCalendar(2024, 5, 10, 12, 0).getTimeInMillis(), DAY = 86400000L;

    static List<String> column(ListView l, int id) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < l.getChildCount(); i++) {
            View v = l.getChildAt(i).findViewById(id);
            r.add(id == R.id.EventPane ? Integer.toHexString(color(v)) : v.getVisibility() == View.VISIBLE ? text(v) : "-");
        }
        return r;
    }

    @Test
    public void eventsNewestFirstDatesOnceColouredAndRowButtonsDeleteHandleAndClean() {
        addUnit(54, PW, 1);
        sms("Раздел 1: на охране", NOON - DAY);
        sms("Раздел 1: Тревога", NOON);
        sms("Раздел 1: снят с охраны", NOON + 60000);
        UnitACtivity a = open(0, 2);
        tab(a, R.id.EventsTab);
        ListView list = a.EventFrame.EventsList;
        assertEquals(Arrays.asList("Раздел 1: снят с охраны", "Раздел 1: Тревога", "Раздел 1: на охране"), column(list, R.id.MessageTxt));
        assertEquals(Arrays.asList("10.06.2024", "-", "09.06.2024"), column(list, R.id.DateTxt));
        assertEquals(Arrays.asList("dd086d8f", "ddd93600", "dd008c00"), column(list, R.id.EventPane));

        View buttons = a.findViewById(R.id.ButtonsLayout);
        assertEquals(View.GONE, buttons.getVisibility());
        tap(list.getChildAt(1).findViewById(R.id.BorderPane));
        assertEquals(View.VISIBLE, buttons.getVisibility());
        click(a, R.id.RemoveBtn);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Удалить", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Раздел 1: снят с охраны", "Раздел 1: на охране"), column(list, R.id.MessageTxt));

        assertFalse(a.Partition.Handled);
        tap(list.getChildAt(0).findViewById(R.id.BorderPane));
        click(a, R.id.HandleAllBtn);
        assertEquals("Обработать", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(service.getUnits().get(0).Partitions.get(0).Handled);

        assertEquals("Удалить события?", ask(a, a.findViewById(R.id.CleanBtn)));
        click(a, R.id.YesBtn);
        assertEquals(0, list.getChildCount());
        assertTrue(service.getUnits().get(0).GetEvents(1).isEmpty());
    }

    @Test
    public void eventFilterIsEditedKeptByTheServiceAndObeyedByTheList() {
        addUnit(54, PW, 1);
        sms("Раздел 1: на охране", NOON);
        sms("T1: 23C", NOON);
        sms("АКБ: разряд", NOON);
        UnitACtivity a = open(0, 2);
        tab(a, R.id.EventsTab);
        assertEquals(3, a.EventFrame.EventsList.getChildCount());
        click(a, R.id.FilterBtn);
        EventFilterActivity f = next(a, EventFilterActivity.class);
        int[] boxes = {R.id.showAllChk, R.id.temperatureChk, R.id.ballanceChk, R.id.guardChk, R.id.alarmChk, R.id.breakChk, R.id.recsChk};
        // the clicks and the boxes' states after each: all, temperature, balance, guard, alarm, break, recs
        Object[][] steps = {{null, "1111111"}, {R.id.temperatureChk, "0011111"}, {R.id.temperatureChk, "1111111"},
                {R.id.showAllChk, "0000000"}, {R.id.guardChk, "0001000"}};
        for (Object[] s : steps) {
            if (s[0] != null) click(f, (Integer) s[0]);
            StringBuilder b = new StringBuilder();
            for (int id : boxes) b.append(((CheckBox) f.findViewById(id)).isChecked() ? 1 : 0);
            assertEquals("after " + s[0], s[1], b.toString());
        }
        click(f, R.id.SaveBtn);
        returnResult(a, f);
        assertEquals(Arrays.asList("Раздел 1: на охране"), column(a.EventFrame.EventsList, R.id.MessageTxt));
        for (MonitorService s : new MonitorService[]{service, Robolectric.buildService(MonitorService.class).create().get()}) {
            assertFalse(s.event_showAll || s.event_showTemp || s.event_showBallance || s.event_showAlarm || s.event_showBreak || s.event_showRecs);
            assertTrue(s.event_showGuard);
        }
    }

    @Test
    public void alarmFilterShowsAlarmEventsAndNotGuardMessages() {
        addUnit(54, PW, 1);
        sms("Раздел 1: на охране", NOON);
        sms("Раздел 1: Тревога зона 2", NOON);
        UnitACtivity a = open(0, 2);
        tab(a, R.id.EventsTab);
        click(a, R.id.FilterBtn);
        EventFilterActivity f = next(a, EventFilterActivity.class);
        click(f, R.id.showAllChk);
        click(f, R.id.alarmChk);
        click(f, R.id.SaveBtn);
        returnResult(a, f);
        assertEquals(Arrays.asList("Раздел 1: Тревога зона 2"), column(a.EventFrame.EventsList, R.id.MessageTxt));
    }

    /**
     * Suspects (a), (b): the alarm SMS makes the service open the screen with ShowEvents=true, and it
     * must show the events page; the first event of a date keeps its date mark when a newer one comes.
     */
    @Test
    public void anAlarmOpensTheEventsPageWhereEachDateShowsOnce() {
        addUnit(54, PW, 1);
        sms("Раздел 1: Тревога", NOON);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(i.getBooleanExtra("ShowEvents", false));
        UnitACtivity a = Robolectric.buildActivity(UnitACtivity.class, i).setup().get();
        idle();
        assertEquals(1, a.Pager.getCurrentItem());
        assertEquals(Arrays.asList(0xFFEEEEEE, 0xFFF94712), Arrays.asList(color(a.ControlTabLight), color(a.EventsTabLight)));
        ListView l = a.EventFrame.EventsList;
        assertEquals(Arrays.asList("Раздел 1: Тревога"), column(l, R.id.MessageTxt));
        sms("Раздел 1: норма", NOON + 60000);
        assertEquals(Arrays.asList("Раздел 1: норма", "Раздел 1: Тревога"), column(l, R.id.MessageTxt));
        assertEquals("the date shows once", Arrays.asList("10.06.2024", "-"), column(l, R.id.DateTxt));
    }

    // ---------------------------------------------------------------- 11 Monitor tab

    @Test
    public void monitorRefreshesPickedCategoriesFillsTheReadingsAndClearsTemperatures() {
        addUnit(54, PW, 1);
        UnitACtivity a = open(0, 2);
        tab(a, R.id.MonitorTab);
        View m = a.MonitorFrame.getView();
        tap(m.findViewById(R.id.RefreshBtn));
        assertEquals("Не выбрана категория значений", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.ModalFrame.getVisibility());

        View head = m.findViewById(R.id.tempHeader), body = m.findViewById(R.id.tempBody);
        tap(head);
        assertEquals(Arrays.asList(0xFF82B3C4, 0xFF82B3C4), Arrays.asList(color(head), color(body)));
        tap(body);
        assertEquals(Arrays.asList(0xFFFFFFFF, 0xFFFFFFFF), Arrays.asList(color(head), color(body)));

        for (int id : new int[]{R.id.tempBody, R.id.ballanceHeader, R.id.powerBody}) tap(m.findViewById(id));
        assertEquals("Обновить значения?", ask(a, m.findViewById(R.id.RefreshBtn)));
        panel.mainsFail = true;
        yes(a);
        assertEquals(Arrays.asList(PW + " BALANCE", PW + " POWER", PW + " TEMP"), panel.received);
        PhoneNetwork.idle(2000);
        assertEquals(View.GONE, a.ModalFrame.getVisibility());
        assertEquals("T1", text(m.findViewById(R.id.T1Txt)));
        assertEquals("23C", text(m.findViewById(R.id.T1ValTxt)));
        assertEquals("100.50р", text(m.findViewById(R.id.Ballance1ValTxt)));
        assertEquals("Норма", text(m.findViewById(R.id.PowerAKBValTxt)));
        assertEquals("Авария", text(m.findViewById(R.id.PowerMainValTxt)));
        assertEquals("", text(m.findViewById(R.id.TamperTxt)));

        // now only tamper
        for (int id : new int[]{R.id.tempHeader, R.id.ballanceBody, R.id.powerHeader, R.id.tamperBody}) tap(m.findViewById(id));
        ask(a, m.findViewById(R.id.RefreshBtn));
        panel.tamper = true;
        yes(a);
        assertEquals(PW + " TAMPER", last());
        assertEquals(4, panel.received.size());
        PhoneNetwork.idle(2000);
        assertEquals("Авария", text(m.findViewById(R.id.TamperTxt)));

        longClick(body);
        assertEquals("Очистить показания температуры?", text(a.findViewById(R.id.ProgressTxt)));
        click(a, R.id.YesBtn);
        assertEquals(View.GONE, m.findViewById(R.id.T1Field).getVisibility());
        assertEquals("", text(m.findViewById(R.id.T1Txt)));
        assertTrue(a.Partition.Measures.isEmpty());
    }

    // ---------------------------------------------------------------- 12 Outputs tab

    static List<String> names(ListView l) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) r.add(text(row(l, i).findViewById(R.id.headerTxt)));
        return r;
    }

    @Test
    public void outputsAreRefreshedAndSwitchedByTheRelayCommandOfType48() {
        addUnit(48, PW, 1);
        UnitACtivity a = open(0, 3);
        tab(a, R.id.OutputTab);
        ListView l = a.OutputFrame.ocList;
        assertEquals(Arrays.asList("Выход 1(R)", "Выход 2(D)", "Выход 3(L)"), names(l));
        assertEquals(R.drawable.ic_trigger_unknown, img(row(l, 0).findViewById(R.id.onOffBtn)));
        assertEquals("Обновить состояния выходов?", ask(a, row(l, 0).findViewById(R.id.onOffBtn)));
        yes(a);
        assertEquals(PW + " OUTPUTS", last());
        PhoneNetwork.idle(2000);
        for (int i = 0; i < 3; i++) assertEquals(R.drawable.ic_trigger_off, img(row(l, i).findViewById(R.id.onOffBtn)));

        assertEquals("Включить выход?", ask(a, row(l, 1).findViewById(R.id.onOffBtn)));
        yes(a);
        assertEquals(PW + " RELAY 2 ON", last());
        PhoneNetwork.idle(2000);
        assertEquals(R.drawable.ic_trigger_on, img(row(l, 1).findViewById(R.id.onOffBtn)));

        assertEquals("Выключить выход?", ask(a, row(l, 1).findViewById(R.id.onOffBtn)));
        yes(a);
        assertEquals(PW + " RELAY 2 OFF", last());
    }

    @Test
    public void outputsAreNamedByCountAndOtherTypesSwitchByTheOutCommand() {
        service.addUnit(85, new int[]{1}, new String[]{"Раздел 1"}, new String[]{""}, new String[]{PHONE, ""}, PW, true);
        service.addUnit(54, new int[]{1}, new String[]{"Раздел 1"}, new String[]{""}, new String[]{"+79007654321", ""}, PW, false);
        service.saveUnitList();
        sms("Выход 5: выкл", NOON);
        UnitACtivity a = open(0, 9);
        tab(a, R.id.OutputTab);
        ListView l = a.OutputFrame.ocList;
        assertEquals(Arrays.asList("Выход 1(F)", "Выход 2(R)", "Выход 3(D)", "Выход 4(L)", "СКП12-01: Выход 5(R)",
                "СКП12-01: Выход 6(D)", "СКП12-01: Выход 7(L)", "СКП12-01: Реле 1", "СКП12-01: Реле 2"), names(l));
        ask(a, row(l, 4).findViewById(R.id.onOffBtn));
        yes(a);
        assertEquals(PW + " OUT 5 ON", last());
        PhoneNetwork.idle(2000);
        assertEquals(R.drawable.ic_trigger_on, img(row(l, 4).findViewById(R.id.onOffBtn)));

        a = open(1, 0);
        tab(a, R.id.OutputTab);
        assertEquals(Arrays.asList("Выход 1(R)", "Выход 2(L)"), names(a.OutputFrame.ocList));
    }
}
