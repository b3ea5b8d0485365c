package ru.talmelia.MiragePrivate.Monitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The unit card's editors (type, partitions, contacts, SIM, СКП12-01). */
public class UnitCardTest extends AppTest {
    /** The phone's contacts: {display name, number}. */
    final List<String[]> contacts = new ArrayList<>();
    MainActivity main;
    UnitCard card;

    @Before
    public void openCard() {
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
                for (String[] row : contacts) c.addRow(row);
                return c;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        main = openMain();
        click(main, R.id.AddBtn);
        card = next(main, UnitCard.class);
    }

    String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    boolean shown(int id) { return card.findViewById(id).getVisibility() == View.VISIBLE; }
    CheckBox box(Activity a, int id) { return (CheckBox) a.findViewById(id); }
    void type(int id, String s) { ((TextView) card.findViewById(id)).setText(s); }

    void pickType(int row) {
        click(card, R.id.ControllerTypeCmb);
        TypesActivity t = next(card, TypesActivity.class);
        shadowOf((ListView) t.findViewById(R.id.TypesListView)).performItemClick(row);
        returnResult(card, t);
    }

    /** Opens the partitions editor, sets the boxes of partitions 1..4 as given, saves. */
    void setPartitions(boolean... on) {
        click(card, R.id.PartitionsPane);
        PartitionsActivity p = next(card, PartitionsActivity.class);
        int[] ids = {R.id.PartChk1, R.id.PartChk2, R.id.PartChk3, R.id.PartChk4};
        for (int i = 0; i < 4; i++) box(p, ids[i]).setChecked(on[i]);
        click(p, R.id.SaveBtn);
        returnResult(card, p);
    }

    ContatsActivity openContacts(int btn) {
        click(card, btn);
        return next(card, ContatsActivity.class);
    }

    ListView list(ContatsActivity c) { return (ListView) c.findViewById(R.id.contactList); }

    void pickContact(int btn, int row) {
        ContatsActivity c = openContacts(btn);
        shadowOf(list(c)).performItemClick(row);
        returnResult(card, c);
    }

    MonitorService.PrivateUnit save() {
        click(card, R.id.SaveBtn);
        returnResult(main, card);
        List<MonitorService.PrivateUnit> units = service.getUnits();
        return units.get(units.size() - 1);
    }

    @Test
    public void newUnitMadeWithEveryEditor() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        contacts.add(new String[]{"Дача", "+7 (900) 123-45-67"});
        pickType(0);
        assertEquals("Мираж-GSM-A8-03", text(card, R.id.ControllerTypeTxt));
        setPartitions(true, false, true, false);
        type(R.id.NameEdt2, "Гараж");
        pickContact(R.id.ContatsSim2Btn, 0);
        assertEquals("+79001234567", text(card, R.id.Phone2Edt));
        click(card, R.id.SendWithSMS2Chk);
        click(card, R.id.Skp12Chk);
        MonitorService.PrivateUnit u = save();
        assertEquals(85, u.Type);
        assertEquals(2, u.Partitions.size());
        assertEquals(3, u.Partitions.get(1).Idx);
        assertEquals("Гараж", u.Partitions.get(1).Object.Name);
        assertEquals("+79001234567", u.GetPhone());
        assertEquals(2, u.SelectedSIM);
        assertTrue(u.isSkp12Select);
        assertEquals(9, u.Partitions.get(0).OCs.size());
        assertEquals(View.GONE, main.findViewById(R.id.PromtView).getVisibility());
    }

    @Test
    public void typeSetsLabelAndPanes_74And78KeepOnlyPartition1() {
        setPartitions(false, true, true, false);
        type(R.id.NameEdt1, "Склад");
        String[] labels = {"Мираж-GSM-A8-03", "Мираж-GSM-A8-01", "Мираж-GSM-A4-03",
                "Мираж-GSM-A4-02", "Мираж-GSM-AXR-01", "Мираж-GSM-AX4-01"};
        for (int row = 0; row < 6; row++) {
            pickType(row);
            assertEquals(labels[row], text(card, R.id.ControllerTypeTxt));
            assertEquals("row " + row, row < 4, shown(R.id.PartitionsPane));
            assertEquals("row " + row, row == 0, shown(R.id.Skp12Pane));
            assertEquals(row < 4 ? " 2 3" : " 1", text(card, R.id.PartitionList));
            assertEquals(row < 4, shown(R.id.NameEdt2));
        }
        assertEquals("Склад", text(card, R.id.NameEdt1));
        assertFalse(shown(R.id.PartIdx1));
        type(R.id.Phone1Edt, PHONE);
        MonitorService.PrivateUnit u = save();
        assertEquals(78, u.Type);
        assertEquals(1, u.Partitions.size());
        assertEquals(1, u.Partitions.get(0).Idx);
        assertEquals("Склад", u.Partitions.get(0).Object.Name);
        assertEquals(0, u.Partitions.get(0).OCs.size());
    }

    @Test
    public void partitionNamesKeptByNumber() {
        type(R.id.NameEdt1, "Склад");
        type(R.id.DescriptionEdt1, "вход");
        setPartitions(true, true, false, true);
        assertEquals(" 1 2 4", text(card, R.id.PartitionList));
        assertEquals("4", text(card, R.id.PartIdx3));
        assertEquals("Склад", text(card, R.id.NameEdt1));
        assertEquals("Раздел 2", text(card, R.id.NameEdt2));
        // the default follows the position in the card, not the partition number
        assertEquals("Раздел 3", text(card, R.id.NameEdt3));
        assertFalse(shown(R.id.NameEdt4));
        type(R.id.NameEdt2, "Гараж");
        // the editor opens with the card's partitions checked
        click(card, R.id.PartitionsPane);
        PartitionsActivity p = next(card, PartitionsActivity.class);
        assertTrue(box(p, R.id.PartChk4).isChecked());
        assertFalse(box(p, R.id.PartChk3).isChecked());
        box(p, R.id.PartChk1).setChecked(false);
        click(p, R.id.SaveBtn);
        returnResult(card, p);
        assertEquals(" 2 4", text(card, R.id.PartitionList));
        assertEquals("Гараж", text(card, R.id.NameEdt1));
        assertEquals("", text(card, R.id.DescriptionEdt1));
        assertEquals("Раздел 3", text(card, R.id.NameEdt2));
        setPartitions(true, true, false, true);
        // partition 1 is new again: its old name and description are gone
        assertEquals("Раздел 1", text(card, R.id.NameEdt1));
        assertEquals("", text(card, R.id.DescriptionEdt1));
        assertEquals("Гараж", text(card, R.id.NameEdt2));
    }

    @Test
    public void contactsListedSortedAndPickedAsDigits() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        contacts.add(new String[]{"Иван", "+7 (900) 111-22-33"});
        contacts.add(new String[]{"8 900 555-66-77", "8 900 555-66-77"});
        ContatsActivity c = openContacts(R.id.ContatsSim1Btn);
        ListView lv = list(c);
        assertTrue(lv.isEnabled());
        assertEquals(2, lv.getAdapter().getCount());
        // a contact named by its number shows the number alone, and first
        assertEquals("\r\n8 900 555-66-77", lv.getItemAtPosition(0));
        assertEquals("Иван\r\n+7 (900) 111-22-33", lv.getItemAtPosition(1));
        shadowOf(lv).performItemClick(1);
        returnResult(card, c);
        assertEquals("+79001112233", text(card, R.id.Phone1Edt));
        pickContact(R.id.ContatsSim1Btn, 0);
        assertEquals("89005556677", text(card, R.id.Phone1Edt));
        assertEquals("", text(card, R.id.Phone2Edt));
        // back without a pick leaves the field alone
        c = openContacts(R.id.ContatsSim1Btn);
        c.onBackPressed();
        returnResult(card, c);
        assertEquals("89005556677", text(card, R.id.Phone1Edt));
    }

    @Test
    public void contactsAskPermission_refusedOrEmpty() {
        ContatsActivity c = openContacts(R.id.ContatsSim1Btn);
        String[] asked = shadowOf(c).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, asked);
        assertNull(list(c).getAdapter());
        c.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Отстутствует разрешение на доступ к контактам", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        c.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        ListView lv = list(c);
        assertEquals("Список контактов с номерами телефона пуст", lv.getItemAtPosition(0));
        assertFalse(lv.isEnabled());
    }

    @Test
    public void simChecksActAsPair_skp12OnlyFor85() {
        assertTrue(box(card, R.id.SendWithSMS1Chk).isChecked());
        click(card, R.id.SendWithSMS2Chk);
        assertFalse(box(card, R.id.SendWithSMS1Chk).isChecked());
        click(card, R.id.SendWithSMS1Chk);
        assertTrue(box(card, R.id.SendWithSMS1Chk).isChecked());
        assertFalse(box(card, R.id.SendWithSMS2Chk).isChecked());
        assertFalse(shown(R.id.Skp12Pane));
        pickType(0);
        click(card, R.id.Skp12Chk);
        // the box stays ticked when the type changes, but only type 85 gets the 9 outputs
        pickType(1);
        assertFalse(shown(R.id.Skp12Pane));
        type(R.id.Phone2Edt, PHONE);
        MonitorService.PrivateUnit u = save();
        assertEquals(1, u.SelectedSIM);
        assertEquals(PHONE, u.GetPhone());
        assertTrue(u.isSkp12Select);
        assertEquals(4, u.Partitions.get(0).OCs.size());
    }
}
