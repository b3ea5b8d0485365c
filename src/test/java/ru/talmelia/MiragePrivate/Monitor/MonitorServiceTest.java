package ru.talmelia.MiragePrivate.Monitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.talmelia.MiragePrivate.Monitor.MonitorService.GuardState;
import ru.talmelia.MiragePrivate.Monitor.MonitorService.OCState;
import ru.talmelia.MiragePrivate.Monitor.MonitorService.PrivatePartition;
import ru.talmelia.MiragePrivate.Monitor.MonitorService.PrivateUnit;

public class MonitorServiceTest extends AppTest {
    Application app;
    final List<DataSource> sounds = new ArrayList<>();
    final List<String> passedOn = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // every sound file "exists" and lasts a second; the tests see which one was played
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sounds.add(ds);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // a receiver after the app's, as the phone's own SMS app would be
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn.add(android.telephony.SmsMessage.createFromPdu((byte[]) ((Object[]) intent.getExtras().get("pdus"))[0]).getMessageBody());
            }
        }, filter);
    }

    DataSource raw(int id) {
        return DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id));
    }

    @Test
    public void alarmSmsMarksListSoundsAndOpensEvents() {
        PrivateUnit unit = addUnit(54, "1234", 1, 2);
        Panel panel = new Panel(PHONE, "1234", 2);
        MainActivity main = openMain();

        panel.event("Раздел 2: Пожар");

        assertTrue("the app takes the panel's SMS out of the broadcast", passedOn.isEmpty());
        ListView list = (ListView) main.findViewById(R.id.UnitList);
        assertEquals("Пожар", ((TextView) list.getChildAt(0).findViewById(R.id.StateTxt2)).getText().toString());
        assertEquals("Раздел 2: Пожар", unit.GetEvents(2).get(0).Message);
        // the alarm profile sounds by default, repeating until handled
        assertEquals(raw(R.raw.alarm), sounds.get(sounds.size() - 1));
        assertTrue(service.player.isPlaying());
        assertTrue(service.player.isLooping());
        // the partition's events tab opens
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(UnitACtivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("PartitionIdx", 0));
        UnitACtivity screen = Robolectric.buildActivity(UnitACtivity.class, opened).setup().get();
        idle();
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.Pager)).getCurrentItem());

        // handling the alarm from the list stops the sound
        longClick(list.getChildAt(0).findViewById(R.id.ElementBorder2));
        click(main, R.id.ResetBtn);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertNull(service.player);

        // an SMS from a number no unit has is left to the others
        PhoneNetwork.deliver("+79990000000", "Раздел 1: Тревога");
        assertEquals(1, passedOn.size());
        assertEquals(1, unit.GetEvents(2).size() + unit.GetEvents(1).size());
    }

    @Test
    public void newServiceInstanceKeepsUnitsStatesEventsAndSettings() {
        PrivateUnit unit = addUnit(85, "", 1);
        service.ReceiveSmsMessage(PHONE, 0, "Раздел 1: на охране (кв)\nАКБ: разряд\nT1: 23C\nSIM1 Баланс: 10р\nВыход 3: вкл");
        service.event_showTemp = false;
        service.alarmSoundVolume = 40;
        service.alarmSound = "/sdcard/a.mp3";
        service.SavePrefs();

        MonitorService again = Robolectric.buildService(MonitorService.class).create().get();
        PrivateUnit kept = again.getUnitByInnerIdx(unit.Idx);
        PrivatePartition p = kept.Partitions.get(0);
        assertEquals(85, kept.Type);
        assertEquals("Раздел 1", p.Object.Name);
        assertEquals(GuardState.OnDuty, p.guardState);
        assertEquals(128, p.getAlarmState());
        assertEquals(128, p.AKBAlarmState);
        assertEquals(5, p.getUnreadEventsCount());
        assertEquals("T1: 23C", kept.GetEvents(1).get(2).Message);
        assertEquals("23C", p.Measures.get(0).Value);
        assertEquals("10р", kept.Comms.get(0).Ballance);
        assertEquals(OCState.On, p.OCs.get(2).State);
        assertEquals(4, p.OCs.size());
        assertFalse(again.event_showTemp);
        assertTrue(again.event_showAll);
        assertEquals(40, again.alarmSoundVolume);
        assertEquals("/sdcard/a.mp3", again.alarmSound);
    }

    @Test
    public void linesBecomeEventsStatesReadingsAndOutputs() {
        PrivateUnit unit = addUnit(54, "", 1, 3);
        unit.Comms.get(1).Phone = "+79007654321";
        long time = 1700000000000L;
        assertTrue(service.ReceiveSmsMessage("+79007654321", time,
                "Раздел 3: снят с охраны (кв)\n\nРаздел 9: Внимание, неисправность\n220В: авария\nТампер: норма\n"
                        + "T2: -5C\nT1: 20C\nSIM2 Баланс: 50р\nВыход 2: вкл\nGPRS: подключен"));
        PrivatePartition p1 = unit.Partitions.get(0), p3 = unit.Partitions.get(1);
        assertEquals(GuardState.Disarmed, p3.guardState);
        assertEquals(0x800, unit.GetEvents(3).get(0).Type);
        assertEquals("SIM2", unit.GetEvents(3).get(0).User);
        // a partition number the unit lacks and lines without one go to its first partition, newest first
        List<MonitorService.PrivateEvent> events = unit.GetEvents(1);
        assertEquals(8, events.size());
        assertEquals("GPRS: подключен", events.get(0).Message);
        assertEquals(0x4 | 0x8, events.get(7).Type);
        assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new java.util.Date(time)),
                events.get(0).Date + " " + events.get(0).Time);
        assertEquals(0x4 | 0x8 | 0x10, p1.getAlarmState());
        assertFalse(p1.Handled);
        assertEquals(16, p1.PowerAlarmState);
        assertEquals(0, p1.TamperAlarmState);
        assertEquals(256, p1.AKBAlarmState);
        assertEquals(time, p1.MainPowerStateTime.getTime());
        assertEquals("T1", p1.Measures.get(0).Name);
        assertEquals("-5C", p1.Measures.get(1).Value);
        assertEquals("50р", unit.Comms.get(1).Ballance);
        assertEquals("", unit.Comms.get(0).Ballance);
        assertEquals(OCState.On, p1.OCs.get(1).State);
        assertEquals(OCState.Unknown, p1.OCs.get(0).State);
        assertTrue(unit.isOnLine);
        // the warning profile sounds for a warning
        assertEquals(raw(R.raw.warning), sounds.get(sounds.size() - 1));

        service.ReceiveSmsMessage(PHONE, time, "Раздел 1: норма\nGPRS: отключен");
        assertEquals(0, p1.getAlarmState());
        assertFalse(unit.isOnLine);
        assertEquals(raw(R.raw.info), sounds.get(sounds.size() - 1));
    }

    @Test
    public void eventTypesLevelsAndFacilityTexts() {
        assertEquals(0x1 | 0x2, MonitorService.EventType("ПОЖАР и тревога"));
        assertEquals(0x20 | 0x40 | 0x80 | 0x100, MonitorService.EventType("подавление, невзятие, разряд, саботаж"));
        assertEquals(0x400, MonitorService.EventType("Раздел 1: на охране"));
        assertEquals(0, MonitorService.EventType("Раздел 1: норма"));
        PrivatePartition p = addUnit(54, "", 1).Partitions.get(0);
        assertEquals(2, p.GetStateLevel(0x2 | 0x80));
        assertEquals(2, p.GetStateLevel(0x1));
        assertEquals(1, p.GetStateLevel(0x100));
        assertEquals(0, p.GetStateLevel(0));
        assertEquals("Норма", p.getFacilityTextState(0));
        assertEquals("Разряд", p.getFacilityTextState(128));
        assertEquals("Авария", p.getFacilityTextState(16));
    }

    @Test
    public void numbersMatchOnTheirLastTenDigits() {
        PrivateUnit unit = addUnit(54, "", 1);
        assertSame(unit, service.getUnitByPhone("89001234567"));
        assertSame(unit, service.getUnitByPhone("9001234567"));
        assertNull(service.getUnitByPhone("+79001234568"));
        assertNull("an empty second phone matches nothing", service.getUnitByPhone(""));
        assertFalse(service.ReceiveSmsMessage("+79990000000", 0, "Раздел 1: Тревога"));
        assertTrue(unit.GetEvents(1).isEmpty());
    }

    @Test
    public void commandsGoToTheSelectedOrOtherNumberWithThePassword() {
        PrivateUnit unit = addUnit(54, "", 2);
        Panel first = new Panel(PHONE, "", 2), second = new Panel("+79007654321", "", 2);
        service.SendOutputOn(unit, 2);
        unit.Comms.get(1).Phone = second.phone;
        unit.SelectedSIM = 2;
        unit.Password = "99";
        service.SendConnectGPRS(unit, "host", 8088, 60);
        unit.Comms.get(1).Phone = "";
        service.SendDisarm(unit.Partitions.get(0));
        assertEquals(java.util.Arrays.asList("OUT 2 ON", "99 DISARM 2"), first.received);
        assertEquals(java.util.Arrays.asList("99 GPRS host 8088 60"), second.received);
        assertEquals(GuardState.DisarmSent, unit.Partitions.get(0).guardState);
    }

    @Test
    public void wrongPasswordLeavesTheCommandPending() {
        PrivateUnit unit = addUnit(54, "1111", 1);
        new Panel(PHONE, "1234", 2);
        PrivatePartition p = unit.Partitions.get(0);
        service.SendGuard(p);
        PhoneNetwork.idle(2000);
        assertEquals("Неверный пароль", unit.GetEvents(1).get(0).Message);
        assertEquals(GuardState.OnDutySent, p.guardState);
    }

    @Test
    public void soundProfilesPlayOnceAFileOrNothing() {
        PrivatePartition p = addUnit(54, "", 1).Partitions.get(0);
        service.repeatWarningtSound = false;
        service.defaultWarningSound = false;
        service.warningSound = "/sdcard/w.mp3";
        service.ReceiveSmsMessage(PHONE, 0, "Раздел 1: Неисправность");
        assertEquals(DataSource.toDataSource(app, Uri.parse("file://mnt/sdcard/w.mp3")), sounds.get(sounds.size() - 1));
        assertFalse(service.player.isLooping());
        service.playInfoSound = false;
        service.ReceiveSmsMessage(PHONE, 0, "Раздел 1: на охране");
        assertEquals("the info profile is off", 1, sounds.size());
    }
}
