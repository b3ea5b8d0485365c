package ru.talmelia.MiragePrivate.Monitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.talmelia.MiragePrivate.Monitor.MonitorService.PrivatePartition;
import ru.talmelia.MiragePrivate.Monitor.MonitorService.PrivateUnit;

/** The unit list: start, add, edit, remove, commands, alarms and the way to a partition's screen. */
public class MainActivityTest extends AppTest {
    static final String OTHER = "+79007654321";

    // ---- helpers

    static View cell(Activity main, int row, int id) {
        return ((ListView) main.findViewById(R.id.UnitList)).getChildAt(row).findViewById(id);
    }

    static String text(View v) { return ((TextView) v).getText().toString(); }

    static String text(Activity a, int id) { return text(a.findViewById(id)); }

    static void type(Activity a, int id, String s) { ((TextView) a.findViewById(id)).setText(s); }

    static int resId(ImageView v) { return shadowOf(v.getDrawable()).getCreatedFromResId(); }

    static int rows(Activity main) { return ((ListView) main.findViewById(R.id.UnitList)).getChildCount(); }

    static String dialogMessage() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    static void save(MainActivity main, UnitCard card) {
        click(card, R.id.SaveBtn);
        returnResult(main, card);
    }

    /** After a refused save: the toast, and the card opened again under that request code. */
    static UnitCard reopened(MainActivity main, int toasts, String toast, int requestCode) {
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(requestCode, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        return next(main, UnitCard.class);
    }

    /** Long press on a cell, then a button of the panel it opens. */
    static void panelButton(MainActivity main, int row, int border, int button) {
        longClick(cell(main, row, border));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ButtonsLayout).getVisibility());
        click(main, button);
    }

    /** The backgrounds the first row's cell shows while the blink timer (real time, 1 s) ticks: ms or both seen. */
    static Set<Integer> backgrounds(Activity main, int border, long ms) throws InterruptedException {
        Set<Integer> seen = new HashSet<>();
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && seen.size() < 2; Thread.sleep(40)) {
            idle();
            seen.add(shadowOf(cell(main, 0, border).getBackground()).getCreatedFromResId());
        }
        return seen;
    }

    PrivateUnit addOther(int type, String name) {
        PrivateUnit u = service.addUnit(type, new int[]{1}, new String[]{name}, new String[]{""}, new String[]{OTHER, ""}, "", false);
        service.saveUnitList();
        return u;
    }

    static List<PrivateUnit> unitsOfNewService() {
        return Robolectric.buildService(MonitorService.class).create().get().getUnits();
    }

    // ---- start

    @Test
    public void startStartsAndBindsServiceAsksPermissionsAndPromptsWithNoUnits() {
        MainActivity main = openMain();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
        List<String> perms = Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertTrue(perms.containsAll(Arrays.asList(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS)));
        // PromtView is gone in the layout: the bound service's empty list shows it
        assertEquals(View.VISIBLE, main.findViewById(R.id.PromtView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.UnitList).getVisibility());
    }

    // ---- adding a unit

    @Test
    public void addBtnAndMenuOpenCardWithDefaultsAndSaveAddsShowsAndKeepsUnit() {
        MainActivity main = openMain();
        click(main, R.id.AddBtn);
        UnitCard card = next(main, UnitCard.class);
        assertEquals("Мираж-GSM-A4-02", text(card, R.id.ControllerTypeTxt));
        assertEquals("Раздел 1", text(card, R.id.NameEdt1));
        assertEquals("", text(card, R.id.Phone1Edt));
        assertTrue(((CheckBox) card.findViewById(R.id.SendWithSMS1Chk)).isChecked());
        type(card, R.id.NameEdt1, "Склад");
        type(card, R.id.Phone1Edt, PHONE);
        type(card, R.id.PasswordEdt, "1234");
        save(main, card);

        assertEquals(View.GONE, main.findViewById(R.id.PromtView).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.UnitList).getVisibility());
        assertEquals("Склад", text(cell(main, 0, R.id.PartitionNameTxt1)));
        assertEquals(View.GONE, cell(main, 0, R.id.ElementBorder2).getVisibility());
        PrivateUnit u = unitsOfNewService().get(0);
        assertEquals(54, u.Type);
        assertEquals("1234", u.Password);
        assertEquals(PHONE, u.GetPhone());
        assertEquals(2, u.Partitions.get(0).OCs.size());

        // the menu item opens the same card; a second partition picked there shows as a second cell
        shadowOf(main).clickMenuItem(R.id.add_unit);
        idle();
        card = next(main, UnitCard.class);
        assertEquals("Раздел 1", text(card, R.id.NameEdt1));
        type(card, R.id.Phone1Edt, OTHER);
        click(card, R.id.PartitionsPane);
        PartitionsActivity parts = next(card, PartitionsActivity.class);
        ((CheckBox) parts.findViewById(R.id.PartChk2)).setChecked(true);
        click(parts, R.id.SaveBtn);
        returnResult(card, parts);
        save(main, card);

        assertEquals(2, service.getUnits().size());
        assertEquals(2, rows(main));
        assertEquals("2", text(cell(main, 1, R.id.PartNumber2)));
        assertEquals("Раздел 2", text(cell(main, 1, R.id.PartitionNameTxt2)));
        assertEquals(2, unitsOfNewService().get(1).Partitions.size());
    }

    @Test
    public void phoneChecksReopenCardOnAddAndEdit() {
        addUnit(54, "", 1);
        addOther(54, "Дача");
        MainActivity main = openMain();
        // new unit: both phones empty
        click(main, R.id.AddBtn);
        UnitCard card = next(main, UnitCard.class);
        type(card, R.id.PasswordEdt, "77");
        save(main, card);
        card = reopened(main, 0, "Не задан номер телефона", 1);
        assertEquals("77", text(card, R.id.PasswordEdt));
        // new unit: the first unit's number, written as 8… on SIM 2
        type(card, R.id.Phone2Edt, "89001234567");
        save(main, card);
        card = reopened(main, 1, "Прибор с таким телефоном уже существует", 1);
        assertEquals("89001234567", text(card, R.id.Phone2Edt));
        assertEquals(2, service.getUnits().size());

        // edit: both empty, another unit's number; then the unit's own number is no conflict
        String[][] edits = {{"", "", "Не задан номер телефона"}, {OTHER, "", "Прибор с таким телефоном уже существует"}};
        for (String[] e : edits) {
            panelButton(main, 0, R.id.ElementBorder1, R.id.EditBtn);
            card = next(main, UnitCard.class);
            type(card, R.id.Phone1Edt, e[0]);
            type(card, R.id.Phone2Edt, e[1]);
            int toasts = ShadowToast.shownToastCount();
            save(main, card);
            card = reopened(main, toasts, e[2], 2);
            assertEquals(e[0], text(card, R.id.Phone1Edt));
        }
        int toasts = ShadowToast.shownToastCount();
        type(card, R.id.Phone1Edt, PHONE);
        type(card, R.id.PasswordEdt, "55");
        Intent last = shadowOf(main).peekNextStartedActivity();
        save(main, card);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertSame(last, shadowOf(main).peekNextStartedActivity());   // no card again
        assertEquals("55", service.getUnitByPhone(PHONE).Password);

        // own number on SIM 1 and another unit's on SIM 2 is still a conflict
        panelButton(main, 0, R.id.ElementBorder1, R.id.EditBtn);
        card = next(main, UnitCard.class);
        type(card, R.id.Phone2Edt, OTHER);
        save(main, card);
        assertEquals("another unit's number on SIM 2 was taken", toasts + 1, ShadowToast.shownToastCount());
        assertEquals("", service.getUnitByPhone(PHONE).Comms.get(1).Phone);
    }

    // ---- editing a unit

    @Test
    public void editOpensFilledCardAndSaveMergesPartitionsPhonesAndOutputs() {
        PrivateUnit u = addUnit(85, "1234", 1, 2, 3);
        u.Partitions.get(0).guardState = MonitorService.GuardState.OnDuty;
        u.Comms.get(0).Ballance = "50р";
        service.saveUnitList();
        MainActivity main = openMain();
        panelButton(main, 0, R.id.ElementBorder2, R.id.EditBtn);
        UnitCard card = next(main, UnitCard.class);
        assertEquals("Мираж-GSM-A8-03", text(card, R.id.ControllerTypeTxt));
        assertEquals(" 1 2 3", text(card, R.id.PartitionList));
        assertEquals("Раздел 3", text(card, R.id.NameEdt3));
        assertEquals("1234", text(card, R.id.PasswordEdt));
        assertEquals(PHONE, text(card, R.id.Phone1Edt));
        assertFalse(((CheckBox) card.findViewById(R.id.Skp12Chk)).isChecked());

        type(card, R.id.NameEdt1, "Офис");
        type(card, R.id.Phone2Edt, OTHER);
        click(card, R.id.PartitionsPane);            // 3 out, 4 in
        PartitionsActivity parts = next(card, PartitionsActivity.class);
        ((CheckBox) parts.findViewById(R.id.PartChk3)).setChecked(false);
        ((CheckBox) parts.findViewById(R.id.PartChk4)).setChecked(true);
        click(parts, R.id.SaveBtn);
        returnResult(card, parts);
        click(card, R.id.Skp12Chk);
        save(main, card);

        int[] idx = new int[u.Partitions.size()];
        for (int i = 0; i < idx.length; i++) idx[i] = u.Partitions.get(i).Idx;
        assertArrayEquals(new int[]{1, 2, 4}, idx);
        PrivatePartition p1 = u.Partitions.get(0);
        assertSame(MonitorService.GuardState.OnDuty, p1.guardState);
        assertEquals("Офис", p1.Object.Name);
        assertEquals("50р", u.Comms.get(0).Ballance);  // unchanged phone keeps its comm
        assertEquals(OTHER, u.Comms.get(1).Phone);
        assertTrue(u.isSkp12Select);
        assertEquals(9, p1.OCs.size());
        assertEquals(9, p1.OCs.get(8).Idx);
        assertEquals("Офис", text(cell(main, 0, R.id.PartitionNameTxt1)));
        assertEquals("4", text(cell(main, 0, R.id.PartNumber3)));

        // without СКП12-01 the outputs are trimmed to the type's 4
        panelButton(main, 0, R.id.ElementBorder1, R.id.EditBtn);
        card = next(main, UnitCard.class);
        assertTrue(((CheckBox) card.findViewById(R.id.Skp12Chk)).isChecked());
        click(card, R.id.Skp12Chk);
        save(main, card);
        assertEquals(4, p1.OCs.size());
        assertEquals(4, p1.OCs.get(3).Idx);
        assertEquals(4, unitsOfNewService().get(0).Partitions.get(0).OCs.size());
    }

    /** An edit of the first row's unit that flips one box of the partitions screen, and with skp12 СКП12-01 too. */
    static void flipPartition(MainActivity main, int box, boolean skp12) {
        panelButton(main, 0, R.id.ElementBorder1, R.id.EditBtn);
        UnitCard card = next(main, UnitCard.class);
        click(card, R.id.PartitionsPane);
        PartitionsActivity parts = next(card, PartitionsActivity.class);
        CheckBox b = (CheckBox) parts.findViewById(box);
        b.setChecked(!b.isChecked());
        click(parts, R.id.SaveBtn);
        returnResult(card, parts);
        if (skp12) click(card, R.id.Skp12Chk);
        save(main, card);
    }

    @Test
    public void partitionAddedByAnEditTakesItsNumbersPlaceAndPartition1ItsOutputs() {
        PrivateUnit u = addUnit(85, "1234", 1, 3);
        MainActivity main = openMain();
        flipPartition(main, R.id.PartChk2, true);
        assertEquals(Arrays.asList("1", "2", "3"), Arrays.asList(text(cell(main, 0, R.id.PartNumber1)),
                text(cell(main, 0, R.id.PartNumber2)), text(cell(main, 0, R.id.PartNumber3))));
        flipPartition(main, R.id.PartChk1, false);
        flipPartition(main, R.id.PartChk1, false);
        assertEquals(1, u.Partitions.get(0).Idx);
        assertEquals(9, u.Partitions.get(0).OCs.size());
    }

    // ---- removing a unit

    @Test
    public void removeAfterYesDropsUnitAlsoForNewServiceInstance() {
        addUnit(54, "", 1);
        addOther(54, "Дача");
        MainActivity main = openMain();
        assertEquals(2, rows(main));
        panelButton(main, 0, R.id.ElementBorder1, R.id.RemoveBtn);
        assertEquals("Удалить прибор?", dialogMessage());
        answerDialog(AlertDialog.BUTTON_POSITIVE);

        assertEquals(1, rows(main));
        assertEquals("Дача", text(cell(main, 0, R.id.PartitionNameTxt1)));
        assertNull(service.getUnitByPhone(PHONE));
        List<PrivateUnit> kept = unitsOfNewService();
        assertEquals(1, kept.size());
        assertEquals(OTHER, kept.get(0).GetPhone());
    }

    // ---- arming, disarming and polling from the list

    @Test
    public void armDisarmRefreshSendCommandAndShowPendingThenReply() {
        addUnit(54, "1234", 1);
        Panel panel = new Panel(PHONE, "1234", 2);
        MainActivity main = openMain();
        assertEquals("Неизвестно", text(cell(main, 0, R.id.GuardTxt1)));
        Object[][] steps = {
                {R.id.OnGuardBtn, "1234 ARM 1", "Постановка", "На охране"},
                {R.id.DisarmBtn, "1234 DISARM 1", "Снятие", "Снят с охраны"},
                {R.id.RefreshBtn, "1234 STATE 1", "Обновление", "На охране"}};  // armed at the panel meanwhile
        for (Object[] s : steps) {
            if (s[0].equals(R.id.RefreshBtn)) panel.armed[1] = true;
            panelButton(main, 0, R.id.ElementBorder1, (Integer) s[0]);
            answerDialog(AlertDialog.BUTTON_POSITIVE);
            assertEquals(s[1], panel.received.get(panel.received.size() - 1));
            assertEquals(s[2], text(cell(main, 0, R.id.GuardTxt1)));
            PhoneNetwork.idle(2000);
            assertEquals(s[3], text(cell(main, 0, R.id.GuardTxt1)));
        }
    }

    @Test
    public void commandGoesToSelectedSimAndNotAfterNo() {
        Panel sim1 = new Panel(PHONE, "", 0), sim2 = new Panel(OTHER, "", 0);
        MainActivity main = openMain();
        click(main, R.id.AddBtn);
        UnitCard card = next(main, UnitCard.class);
        type(card, R.id.Phone1Edt, PHONE);
        type(card, R.id.Phone2Edt, OTHER);
        click(card, R.id.SendWithSMS2Chk);
        save(main, card);

        panelButton(main, 0, R.id.ElementBorder1, R.id.RefreshBtn);
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(sim2.received.isEmpty());
        assertEquals("Неизвестно", text(cell(main, 0, R.id.GuardTxt1)));
        panelButton(main, 0, R.id.ElementBorder1, R.id.OnGuardBtn);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("ARM 1"), sim2.received);
        assertTrue(sim1.received.isEmpty());
    }

    // ---- alarms on the list

    @Test
    public void alarmMarksBlinkingCellUntilResetHandlesIt() throws Exception {
        addUnit(54, "", 1);
        Panel panel = new Panel(PHONE, "", 2);
        MainActivity main = openMain();
        assertEquals("Норма", text(cell(main, 0, R.id.StateTxt1)));
        panel.event("Раздел 1: Тревога");

        assertEquals("Тревога", text(cell(main, 0, R.id.StateTxt1)));
        assertEquals(R.drawable.ic_alarm, resId((ImageView) cell(main, 0, R.id.StateImage1)));
        assertEquals("1 сообщение", text(cell(main, 0, R.id.PartitionUCTxt1)));
        // dark and white in turn while the timer ticks
        assertEquals(new HashSet<>(Arrays.asList(R.drawable.unit_list_element, R.drawable.unit_list_element_whiite)),
                backgrounds(main, R.id.ElementBorder1, 5000));

        panelButton(main, 0, R.id.ElementBorder1, R.id.ResetBtn);
        assertEquals("Обработать тревоги?", dialogMessage());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(service.getUnits().get(0).Partitions.get(0).Handled);
        assertEquals(new HashSet<>(Arrays.asList(R.drawable.unit_list_element_whiite)),
                backgrounds(main, R.id.ElementBorder1, 1600));
        assertTrue(unitsOfNewService().get(0).Partitions.get(0).Handled);
    }

    @Test
    public void numberAndUnreadCountReadOnTheDarkAlarmCell() {
        addUnit(54, "", 1);
        Panel panel = new Panel(PHONE, "", 2);
        MainActivity main = openMain();
        panel.event("Раздел 1: Тревога");
        int dark = new TextView(main).getCurrentTextColor();
        for (int id : new int[]{R.id.PartNumber1, R.id.PartitionUCTxt1})
            assertNotEquals(dark, ((TextView) cell(main, 0, id)).getCurrentTextColor());
    }

    @Test
    public void unreadCountTakesRussianPlural() {
        addUnit(54, "", 1);
        Panel panel = new Panel(PHONE, "", 2);
        MainActivity main = openMain();
        assertEquals("", text(cell(main, 0, R.id.PartitionUCTxt1)));
        int[] counts = {1, 3, 5, 11, 12, 21};
        String[] words = {"сообщение", "сообщения", "сообщений", "сообщений", "сообщений", "сообщение"};
        int had = 0;
        for (int i = 0; i < counts.length; i++) {
            StringBuilder sms = new StringBuilder();
            for (; had < counts[i]; had++) sms.append("Раздел 1: норма\n");
            panel.event(sms.toString());
            assertEquals(counts[i] + " " + words[i], text(cell(main, 0, R.id.PartitionUCTxt1)));
        }
    }

    // ---- opening the partition screen

    @Test
    public void tapOnCellOpensPartitionScreenWithItsPages() {
        PrivateUnit u = addUnit(54, "", 1, 2);
        PrivateUnit noOutputs = addOther(78, "Гараж");
        MainActivity main = openMain();
        Object[][] cases = {   // row, cell, unit, partition, outputs, pages, header
                {0, R.id.ElementBorder1, u, 1, true, 4, "Раздел 1"},
                {0, R.id.ElementBorder2, u, 2, true, 2, "Раздел 2"},
                {1, R.id.ElementBorder1, noOutputs, 1, false, 3, "Гараж"}};
        for (Object[] c : cases) {
            cell(main, (Integer) c[0], (Integer) c[1]).performClick();
            idle();
            Intent i = shadowOf(main).peekNextStartedActivity();
            assertEquals(((PrivateUnit) c[2]).Idx, i.getLongExtra("UnitIdx", -1));
            assertEquals(c[3], i.getIntExtra("PartitionIdx", -1));
            assertEquals(c[4], i.getBooleanExtra("hasOutputs", !(Boolean) c[4]));
            UnitACtivity screen = next(main, UnitACtivity.class);
            assertEquals(c[5], ((ViewPager) screen.findViewById(R.id.Pager)).getAdapter().getCount());
            assertEquals(c[6], text(screen, R.id.headerTxt));
        }
    }

    /** A closed partition screen unbinds and leaves the service the list as its listener; a closed list's blink timer stops. */
    @Test
    public void closedPartitionScreenUnbindsAndClosedListStopsBlinking() throws Exception {
        addUnit(54, "", 1);
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = mc.get();
        cell(main, 0, R.id.ElementBorder1).performClick();
        idle();
        mc.pause();
        ActivityController<UnitACtivity> uc = Robolectric.buildActivity(UnitACtivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();
        UnitACtivity screen = uc.get();
        assertSame(screen, service.Listener);
        uc.pause();
        mc.resume();
        uc.stop().destroy();
        idle();
        assertSame("the list took the callbacks back", main, service.Listener);
        List<ServiceConnection> unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections();
        assertEquals(Arrays.asList(screen.sConn), unbound);
        mc.pause().stop().destroy();
        idle();
        boolean blink = main.HandledHighlightTrigger;
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            assertEquals("no blink after the list closed", blink, main.HandledHighlightTrigger);
        }
    }
}
