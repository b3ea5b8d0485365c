package ru.talmelia.MiragePrivate.Monitor;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the unit list, sends the panels' SMS commands and turns their SMS into states, events,
 * readings and outputs. Screens start and bind it; PrivateSMSReceiver reaches it through
 * peekService.
 */
public class MonitorService extends Service {

    public enum GuardState { Unknown, OnDuty, Disarmed, OnDutySent, DisarmSent, Refresh }

    public enum OCState { On, Off, Unknown }

    public interface PrivateListener {
        void Refresh(PrivatePartition partition);
    }

    public class ListenerBinder extends Binder {
        public MonitorService getService() {
            return MonitorService.this;
        }
    }

    static final String PREFS = "ru.talmelia.MiragePrivate.Monitor";
    static final String UNITS_FILE = "units.json";
    static final int ALARM_BITS = 0x1FF;

    // Слова сообщений прибора и их коды событий
    static final String[] EVENT_WORDS = {"пожар", "тревог", "внимани", "неисправн", "авари", "подавлени",
            "невзяти", "разряд", "саботаж", "на охране", "снят"};
    static final int[] EVENT_TYPES = {0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x400, 0x800};

    static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    static final Pattern PARTITION_LINE = Pattern.compile("Раздел\\s*(\\d+)\\s*:\\s*(.*)", FLAGS);
    static final Pattern FACILITY_LINE = Pattern.compile("(АКБ|220В|Тампер)\\s*:\\s*(норма|разряд|авария).*", FLAGS);
    static final Pattern MEASURE_LINE = Pattern.compile("T([1-5])\\s*:\\s*(.+)", FLAGS);
    static final Pattern BALLANCE_LINE = Pattern.compile("SIM([12])\\s+Баланс\\s*:\\s*(.+)", FLAGS);
    static final Pattern OUTPUT_LINE = Pattern.compile("Выход\\s*(\\d+)\\s*:\\s*(вкл|выкл).*", FLAGS);
    static final Pattern GPRS_LINE = Pattern.compile("GPRS\\s*:\\s*(подключен|отключен).*", FLAGS);

    public PrivateListener Listener;
    final ListenerBinder ServiceBinder = new ListenerBinder();
    ArrayList<PrivateUnit> Units = new ArrayList<>();
    MediaPlayer player;
    PrivatePartition SoundPartition;

    // Звуковые профили
    public boolean playAlarmSound = true, repeatAlarmtSound = true, defaultAlarmSound = true;
    public int alarmSoundVolume = 100;
    public String alarmSound = "";
    public boolean playWarningSound = true, repeatWarningtSound = true, defaultWarningSound = true;
    public int warningSoundVolume = 100;
    public String warningSound = "";
    public boolean playInfoSound = true, repeatInfotSound = true, defaultInfoSound = true;
    public int infoSoundVolume = 100;
    public String infoSound = "";

    // Фильтр событий
    public boolean event_showAll = true, event_showTemp = true, event_showBallance = true, event_showGuard = true,
            event_showAlarm = true, event_showBreak = true, event_showRecs = true;

    public class PrivateObject {
        public String Name = "";
        public PrivatePartition Partition;
    }

    public class PrivateComm {
        public String Phone = "";
        public String Ballance = "";
        public Date BallanceUpdateTime = new Date();
    }

    public class PrivateOC {
        public int Idx;
        public OCState State = OCState.Unknown;
        public Date StateUpdateTime = new Date();
    }

    public class PrivateMeasure {
        public String Name = "";
        public String Value = "";
        public Date ValueUpdateTime = new Date();
    }

    public class PrivateEvent {
        public String Date = "";
        public String Time = "";
        public String Message = "";
        public String User = "";
        public int Type;
        public boolean NewDate;
        public int idx;
    }

    public class PrivateUnit {
        public long Idx;
        public int Type = 54;
        public String Password = "";
        public int SelectedSIM = 1;
        public boolean isSkp12Select;
        public boolean isOnLine;
        public ArrayList<PrivatePartition> Partitions = new ArrayList<>();
        public ArrayList<PrivateComm> Comms = new ArrayList<>();

        public int getOutputCount() {
            switch (Type) {
                case 85:
                case 52:
                    return 4;
                case 48:
                    return 3;
                case 54:
                case 74:
                    return 2;
                default:
                    return 0;
            }
        }

        public boolean hasTemperature() {
            return Type != 74 && Type != 78;
        }

        /**
         * Номер выбранной SIM, а если он пуст - другой
         */
        public String GetPhone() {
            int sel = SelectedSIM == 2 ? 1 : 0;
            for (int i : new int[]{sel, 1 - sel}) {
                if (i < Comms.size() && !Comms.get(i).Phone.equals(""))
                    return Comms.get(i).Phone;
            }
            return "";
        }

        public ArrayList<PrivateEvent> GetEvents(int partition) {
            PrivatePartition p = getPartitionByInnerIdx(this, partition);
            return p == null ? new ArrayList<PrivateEvent>() : p.Events;
        }

        public void ClearEvents(int partition) {
            GetEvents(partition).clear();
            saveUnitList();
        }

        public void RemoveEvents(int partition, int index) {
            GetEvents(partition).remove(index);
            saveUnitList();
        }
    }

    public class PrivatePartition {
        public int Idx;
        public PrivateObject Object;
        public PrivateUnit Unit;
        public String description = "";
        public ArrayList<PrivateOC> OCs = new ArrayList<>();
        public ArrayList<PrivateMeasure> Measures = new ArrayList<>();
        ArrayList<PrivateEvent> Events = new ArrayList<>();
        public GuardState guardState = GuardState.Unknown;
        public GuardState PendingGuardState = GuardState.Unknown;
        public boolean Handled;
        int AlarmState;
        int UnreadEvents;
        // 256 - состояние ещё не известно
        public int AKBAlarmState = 256, PowerAlarmState = 256, TamperAlarmState = 256;
        public Date AKBStateTime = new Date(), MainPowerStateTime = new Date(), TamperStateTime = new Date();

        public int getAlarmState() {
            return AlarmState;
        }

        /**
         * 2 - пожар или тревога, 1 - любое другое событие, 0 - норма
         */
        public int GetStateLevel(int s) {
            if ((s & 3) != 0)
                return 2;
            return s != 0 ? 1 : 0;
        }

        public String getFacilityTextState(int s) {
            if (s == 0)
                return "Норма";
            if ((s & 128) != 0)
                return "Разряд";
            if ((s & 16) != 0)
                return "Авария";
            return "";
        }

        public int getUnreadEventsCount() {
            return UnreadEvents;
        }

        public void zeroUnreadEventsCount() {
            UnreadEvents = 0;
        }

        /**
         * Сохраняет состояние; обработанный раздел перестаёт звучать
         */
        public void saveStates() {
            saveUnitList();
            if (Handled && SoundPartition == this)
                StopSound();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LoadPrefs();
        loadUnitList();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return ServiceBinder;
    }

    @Override
    public void onDestroy() {
        StopSound();
        super.onDestroy();
    }

    // ---------------------------------------------------------------- Units

    public ArrayList<PrivateUnit> getUnits() {
        return Units;
    }

    /**
     * Номера сравниваются по последним десяти цифрам: +7... и 8... - один номер
     */
    static String PhoneTail(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    /**
     * Номер SIM (1 или 2) прибора с этим телефоном, 0 если не найден
     */
    static int SimOf(PrivateUnit unit, String phone) {
        String tail = PhoneTail(phone);
        for (int i = 0; i < unit.Comms.size() && !tail.equals(""); i++) {
            if (tail.equals(PhoneTail(unit.Comms.get(i).Phone)))
                return i + 1;
        }
        return 0;
    }

    public PrivateUnit getUnitByPhone(String phone) {
        for (PrivateUnit unit : Units) {
            if (SimOf(unit, phone) != 0)
                return unit;
        }
        return null;
    }

    public PrivateUnit getUnitByInnerIdx(long idx) {
        for (PrivateUnit unit : Units) {
            if (unit.Idx == idx)
                return unit;
        }
        return null;
    }

    public PrivatePartition getPartitionByInnerIdx(PrivateUnit unit, int idx) {
        if (unit != null) {
            for (PrivatePartition p : unit.Partitions) {
                if (p.Idx == idx)
                    return p;
            }
        }
        return null;
    }

    PrivatePartition newPartition(PrivateUnit unit, int idx, String name, String description) {
        PrivatePartition p = new PrivatePartition();
        p.Idx = idx;
        p.Unit = unit;
        p.Object = new PrivateObject();
        p.Object.Partition = p;
        p.Object.Name = name;
        p.description = description == null ? "" : description;
        unit.Partitions.add(p);
        return p;
    }

    public PrivateUnit addUnit(int type, int[] partitions, String[] names, String[] descriptions, String[] phones,
                               String password, boolean isSkp12Select) {
        PrivateUnit unit = new PrivateUnit();
        for (PrivateUnit u : Units)
            unit.Idx = Math.max(unit.Idx, u.Idx);
        unit.Idx++;
        unit.Type = type;
        unit.Password = password == null ? "" : password;
        unit.isSkp12Select = isSkp12Select;
        for (int i = 0; i < partitions.length; i++)
            newPartition(unit, partitions[i], names[i], descriptions[i]);
        for (String phone : phones) {
            PrivateComm comm = new PrivateComm();
            comm.Phone = phone;
            unit.Comms.add(comm);
        }
        // Выходы только у первого раздела, как и при редактировании
        int count = (type == 85 && isSkp12Select) ? 9 : unit.getOutputCount();
        for (int i = 0; i < count && !unit.Partitions.isEmpty(); i++) {
            PrivateOC oc = new PrivateOC();
            oc.Idx = i + 1;
            unit.Partitions.get(0).OCs.add(oc);
        }
        Units.add(unit);
        return unit;
    }

    public void removeUnit(PrivateUnit unit) {
        Units.remove(unit);
    }

    // ---------------------------------------------------------------- Commands

    void SendCommand(PrivateUnit unit, String command) {
        String phone = unit.GetPhone();
        if (phone.equals(""))
            return;
        String text = unit.Password.equals("") ? command : unit.Password + " " + command;
        SmsManager.getDefault().sendTextMessage(phone, null, text, null, null);
    }

    void SendGuardCommand(PrivatePartition p, String command, GuardState state) {
        SendCommand(p.Unit, command + " " + p.Idx);
        p.guardState = state;
        if (Listener != null)
            Listener.Refresh(p);
    }

    public void SendGuard(PrivatePartition p) {
        SendGuardCommand(p, "ARM", GuardState.OnDutySent);
    }

    public void SendDisarm(PrivatePartition p) {
        SendGuardCommand(p, "DISARM", GuardState.DisarmSent);
    }

    public void SendRefresh(PrivatePartition p) {
        SendGuardCommand(p, "STATE", GuardState.Refresh);
    }

    public void SendGetBalance(PrivateUnit unit) {
        SendCommand(unit, "BALANCE");
    }

    public void SendGetPower(PrivateUnit unit) {
        SendCommand(unit, "POWER");
    }

    public void SendGetTamper(PrivateUnit unit) {
        SendCommand(unit, "TAMPER");
    }

    public void SendGetTemperature(PrivateUnit unit) {
        SendCommand(unit, "TEMP");
    }

    public void SendGetOutputStates(PrivateUnit unit) {
        SendCommand(unit, "OUTPUTS");
    }

    public void SendOutputOn(PrivateUnit unit, int n) {
        SendCommand(unit, "OUT " + n + " ON");
    }

    public void SendOutputOff(PrivateUnit unit, int n) {
        SendCommand(unit, "OUT " + n + " OFF");
    }

    public void SendOutputOnA4_03(PrivateUnit unit, int n) {
        SendCommand(unit, "RELAY " + n + " ON");
    }

    public void SendOutputOffA4_03(PrivateUnit unit, int n) {
        SendCommand(unit, "RELAY " + n + " OFF");
    }

    public void SendConnectGPRS(PrivateUnit unit, String address, int port, int seconds) {
        SendCommand(unit, "GPRS " + address + " " + port + " " + seconds);
    }

    // ---------------------------------------------------------------- Incoming SMS

    static int EventType(String line) {
        String lower = line.toLowerCase();
        int type = 0;
        for (int i = 0; i < EVENT_WORDS.length; i++) {
            if (lower.contains(EVENT_WORDS[i]))
                type |= EVENT_TYPES[i];
        }
        return type;
    }

    /**
     * Разбирает СМС прибора построчно. false - отправитель не прибор из списка
     */
    public boolean ReceiveSmsMessage(String from, long time, String text) {
        PrivateUnit unit = getUnitByPhone(from);
        if (unit == null || unit.Partitions.isEmpty())
            return false;
        Date date = new Date(time);
        String day = new SimpleDateFormat("dd.MM.yyyy").format(date);
        String hour = new SimpleDateFormat("HH:mm:ss").format(date);
        String user = "SIM" + SimOf(unit, from);
        ArrayList<PrivatePartition> changed = new ArrayList<>();
        PrivatePartition alarmPartition = null;
        int level = 0;

        for (String line : text.split("[\r\n]+")) {
            line = line.trim();
            if (line.equals(""))
                continue;
            PrivatePartition p = unit.Partitions.get(0);
            String body = line;
            Matcher m = PARTITION_LINE.matcher(line);
            if (m.matches()) {
                PrivatePartition found = getPartitionByInnerIdx(unit, Integer.parseInt(m.group(1)));
                if (found != null)
                    p = found;
                body = m.group(2);
            }
            int type = EventType(line);

            PrivateEvent ev = new PrivateEvent();
            ev.Date = day;
            ev.Time = hour;
            ev.Message = line;
            ev.User = user;
            ev.Type = type;
            p.Events.add(0, ev);
            p.UnreadEvents++;

            String lower = body.toLowerCase();
            if (lower.startsWith("на охране"))
                p.guardState = GuardState.OnDuty;
            else if (lower.startsWith("снят с охраны"))
                p.guardState = GuardState.Disarmed;
            else if (lower.equals("норма"))
                p.AlarmState = 0;

            if ((type & ALARM_BITS) != 0) {
                p.AlarmState |= type & ALARM_BITS;
                p.Handled = false;
            }
            if ((type & 3) != 0)
                alarmPartition = p;
            level = Math.max(level, p.GetStateLevel(type & ALARM_BITS));
            ParseValue(unit, p, line, date);
            if (!changed.contains(p))
                changed.add(p);
        }

        saveUnitList();
        if (changed.isEmpty())
            return true;
        for (PrivatePartition p : changed) {
            if (Listener != null)
                Listener.Refresh(p);
        }
        PlaySound(level, alarmPartition != null ? alarmPartition : changed.get(0));
        if (alarmPartition != null) {
            // Тревога: открыть события раздела
            Intent intent = new Intent(this, UnitACtivity.class);
            intent.putExtra("UnitIdx", unit.Idx);
            intent.putExtra("PartitionIdx", alarmPartition.Idx);
            intent.putExtra("hasOutputs", unit.getOutputCount() != 0);
            intent.putExtra("ShowEvents", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        return true;
    }

    /**
     * Показания: питание, тампер, температуры, балансы, выходы, GPRS
     */
    void ParseValue(PrivateUnit unit, PrivatePartition p, String line, Date date) {
        Matcher m = FACILITY_LINE.matcher(line);
        if (m.matches()) {
            String what = m.group(1).toLowerCase();
            boolean norm = m.group(2).equalsIgnoreCase("норма");
            if (what.equals("акб")) {
                p.AKBAlarmState = norm ? 0 : 128;
                p.AKBStateTime = date;
            } else if (what.equals("220в")) {
                p.PowerAlarmState = norm ? 0 : 16;
                p.MainPowerStateTime = date;
            } else {
                p.TamperAlarmState = norm ? 0 : 16;
                p.TamperStateTime = date;
            }
        }
        m = MEASURE_LINE.matcher(line);
        if (m.matches()) {
            String name = "T" + m.group(1);
            PrivateMeasure measure = null;
            for (PrivateMeasure pm : p.Measures) {
                if (pm.Name.equals(name))
                    measure = pm;
            }
            if (measure == null) {
                measure = new PrivateMeasure();
                measure.Name = name;
                p.Measures.add(measure);
                Collections.sort(p.Measures, new Comparator<PrivateMeasure>() {
                    @Override
                    public int compare(PrivateMeasure a, PrivateMeasure b) {
                        return a.Name.compareTo(b.Name);
                    }
                });
            }
            measure.Value = m.group(2).trim();
            measure.ValueUpdateTime = date;
        }
        m = BALLANCE_LINE.matcher(line);
        if (m.matches() && Integer.parseInt(m.group(1)) <= unit.Comms.size()) {
            PrivateComm comm = unit.Comms.get(Integer.parseInt(m.group(1)) - 1);
            comm.Ballance = m.group(2).trim();
            comm.BallanceUpdateTime = date;
        }
        m = OUTPUT_LINE.matcher(line);
        if (m.matches()) {
            for (PrivateOC oc : unit.Partitions.get(0).OCs) {
                if (oc.Idx == Integer.parseInt(m.group(1))) {
                    oc.State = m.group(2).equalsIgnoreCase("вкл") ? OCState.On : OCState.Off;
                    oc.StateUpdateTime = date;
                }
            }
        }
        m = GPRS_LINE.matcher(line);
        if (m.matches())
            unit.isOnLine = m.group(1).equalsIgnoreCase("подключен");
    }

    // ---------------------------------------------------------------- Sounds

    /**
     * Звук уровня: 2 - тревога, 1 - внимание, иначе информация. С повтором звучит, пока раздел не
     * обработан.
     */
    void PlaySound(int level, PrivatePartition partition) {
        boolean play = level == 2 ? playAlarmSound : level == 1 ? playWarningSound : playInfoSound;
        boolean repeat = level == 2 ? repeatAlarmtSound : level == 1 ? repeatWarningtSound : repeatInfotSound;
        boolean byDefault = level == 2 ? defaultAlarmSound : level == 1 ? defaultWarningSound : defaultInfoSound;
        int volume = level == 2 ? alarmSoundVolume : level == 1 ? warningSoundVolume : infoSoundVolume;
        String sound = level == 2 ? alarmSound : level == 1 ? warningSound : infoSound;
        int resourceId = level == 2 ? R.raw.alarm : level == 1 ? R.raw.warning : R.raw.info;
        if (!play)
            return;
        StopSound();
        Uri uri = byDefault ? Uri.parse("android.resource://" + getPackageName() + "/" + resourceId)
                : Uri.parse("file://mnt" + sound);
        player = MediaPlayer.create(this, uri);
        if (player == null) {
            Log.e("MonitorService", "Ошибка загрузки звукового файла!");
            return;
        }
        SoundPartition = partition;
        player.setLooping(repeat);
        player.setVolume(volume / 100.0f, volume / 100.0f);
        player.start();
    }

    void StopSound() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        SoundPartition = null;
    }

    // ---------------------------------------------------------------- Storage

    public void SavePrefs() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putBoolean("playAlarmSound", playAlarmSound)
                .putBoolean("repeatAlarmtSound", repeatAlarmtSound)
                .putBoolean("defaultAlarmSound", defaultAlarmSound)
                .putInt("alarmSoundVolume", alarmSoundVolume)
                .putString("alarmSound", alarmSound)
                .putBoolean("playWarningSound", playWarningSound)
                .putBoolean("repeatWarningtSound", repeatWarningtSound)
                .putBoolean("defaultWarningSound", defaultWarningSound)
                .putInt("warningSoundVolume", warningSoundVolume)
                .putString("warningSound", warningSound)
                .putBoolean("playInfoSound", playInfoSound)
                .putBoolean("repeatInfotSound", repeatInfotSound)
                .putBoolean("defaultInfoSound", defaultInfoSound)
                .putInt("infoSoundVolume", infoSoundVolume)
                .putString("infoSound", infoSound)
                .putBoolean("event_showAll", event_showAll)
                .putBoolean("event_showTemp", event_showTemp)
                .putBoolean("event_showBallance", event_showBallance)
                .putBoolean("event_showGuard", event_showGuard)
                .putBoolean("event_showAlarm", event_showAlarm)
                .putBoolean("event_showBreak", event_showBreak)
                .putBoolean("event_showRecs", event_showRecs)
                .commit();
    }

    void LoadPrefs() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        playAlarmSound = prefs.getBoolean("playAlarmSound", true);
        repeatAlarmtSound = prefs.getBoolean("repeatAlarmtSound", true);
        defaultAlarmSound = prefs.getBoolean("defaultAlarmSound", true);
        alarmSoundVolume = prefs.getInt("alarmSoundVolume", 100);
        alarmSound = prefs.getString("alarmSound", "");
        playWarningSound = prefs.getBoolean("playWarningSound", true);
        repeatWarningtSound = prefs.getBoolean("repeatWarningtSound", true);
        defaultWarningSound = prefs.getBoolean("defaultWarningSound", true);
        warningSoundVolume = prefs.getInt("warningSoundVolume", 100);
        warningSound = prefs.getString("warningSound", "");
        playInfoSound = prefs.getBoolean("playInfoSound", true);
        repeatInfotSound = prefs.getBoolean("repeatInfotSound", true);
        defaultInfoSound = prefs.getBoolean("defaultInfoSound", true);
        infoSoundVolume = prefs.getInt("infoSoundVolume", 100);
        infoSound = prefs.getString("infoSound", "");
        event_showAll = prefs.getBoolean("event_showAll", true);
        event_showTemp = prefs.getBoolean("event_showTemp", true);
        event_showBallance = prefs.getBoolean("event_showBallance", true);
        event_showGuard = prefs.getBoolean("event_showGuard", true);
        event_showAlarm = prefs.getBoolean("event_showAlarm", true);
        event_showBreak = prefs.getBoolean("event_showBreak", true);
        event_showRecs = prefs.getBoolean("event_showRecs", true);
    }

    /**
     * Весь список приборов с разделами, номерами, выходами, показаниями и событиями
     */
    public void saveUnitList() {
        try {
            JSONArray units = new JSONArray();
            for (PrivateUnit unit : Units) {
                JSONArray comms = new JSONArray(), partitions = new JSONArray();
                for (PrivateComm c : unit.Comms)
                    comms.put(new JSONObject().put("Phone", c.Phone).put("Ballance", c.Ballance)
                            .put("BallanceUpdateTime", c.BallanceUpdateTime.getTime()));
                for (PrivatePartition p : unit.Partitions) {
                    JSONArray ocs = new JSONArray(), measures = new JSONArray(), events = new JSONArray();
                    for (PrivateOC oc : p.OCs)
                        ocs.put(new JSONObject().put("Idx", oc.Idx).put("State", oc.State.name())
                                .put("StateUpdateTime", oc.StateUpdateTime.getTime()));
                    for (PrivateMeasure pm : p.Measures)
                        measures.put(new JSONObject().put("Name", pm.Name).put("Value", pm.Value)
                                .put("ValueUpdateTime", pm.ValueUpdateTime.getTime()));
                    for (PrivateEvent ev : p.Events)
                        events.put(new JSONObject().put("Date", ev.Date).put("Time", ev.Time)
                                .put("Message", ev.Message).put("User", ev.User).put("Type", ev.Type));
                    partitions.put(new JSONObject().put("Idx", p.Idx).put("Name", p.Object.Name)
                            .put("description", p.description).put("guardState", p.guardState.name())
                            .put("PendingGuardState", p.PendingGuardState.name()).put("Handled", p.Handled)
                            .put("AlarmState", p.AlarmState).put("UnreadEvents", p.UnreadEvents)
                            .put("AKBAlarmState", p.AKBAlarmState).put("AKBStateTime", p.AKBStateTime.getTime())
                            .put("PowerAlarmState", p.PowerAlarmState)
                            .put("MainPowerStateTime", p.MainPowerStateTime.getTime())
                            .put("TamperAlarmState", p.TamperAlarmState)
                            .put("TamperStateTime", p.TamperStateTime.getTime())
                            .put("OCs", ocs).put("Measures", measures).put("Events", events));
                }
                units.put(new JSONObject().put("Idx", unit.Idx).put("Type", unit.Type).put("Password", unit.Password)
                        .put("SelectedSIM", unit.SelectedSIM).put("isSkp12Select", unit.isSkp12Select)
                        .put("isOnLine", unit.isOnLine).put("Comms", comms).put("Partitions", partitions));
            }
            FileOutputStream out = openFileOutput(UNITS_FILE, MODE_PRIVATE);
            out.write(units.toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception ex) {
            Log.d("MonitorService", "save units", ex);
        }
    }

    void loadUnitList() {
        File file = new File(getFilesDir(), UNITS_FILE);
        if (!file.exists())
            return;
        try {
            byte[] data = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            for (int n = 0; n < data.length; )
                n += in.read(data, n, data.length - n);
            in.close();
            JSONArray units = new JSONArray(new String(data, "UTF-8"));
            for (int u = 0; u < units.length(); u++) {
                JSONObject ju = units.getJSONObject(u);
                PrivateUnit unit = new PrivateUnit();
                unit.Idx = ju.getLong("Idx");
                unit.Type = ju.getInt("Type");
                unit.Password = ju.getString("Password");
                unit.SelectedSIM = ju.getInt("SelectedSIM");
                unit.isSkp12Select = ju.getBoolean("isSkp12Select");
                unit.isOnLine = ju.getBoolean("isOnLine");
                JSONArray comms = ju.getJSONArray("Comms");
                for (int i = 0; i < comms.length(); i++) {
                    JSONObject jc = comms.getJSONObject(i);
                    PrivateComm comm = new PrivateComm();
                    comm.Phone = jc.getString("Phone");
                    comm.Ballance = jc.getString("Ballance");
                    comm.BallanceUpdateTime = new Date(jc.getLong("BallanceUpdateTime"));
                    unit.Comms.add(comm);
                }
                JSONArray partitions = ju.getJSONArray("Partitions");
                for (int i = 0; i < partitions.length(); i++) {
                    JSONObject jp = partitions.getJSONObject(i);
                    PrivatePartition p = newPartition(unit, jp.getInt("Idx"), jp.getString("Name"),
                            jp.getString("description"));
                    p.guardState = GuardState.valueOf(jp.getString("guardState"));
                    p.PendingGuardState = GuardState.valueOf(jp.getString("PendingGuardState"));
                    p.Handled = jp.getBoolean("Handled");
                    p.AlarmState = jp.getInt("AlarmState");
                    p.UnreadEvents = jp.getInt("UnreadEvents");
                    p.AKBAlarmState = jp.getInt("AKBAlarmState");
                    p.AKBStateTime = new Date(jp.getLong("AKBStateTime"));
                    p.PowerAlarmState = jp.getInt("PowerAlarmState");
                    p.MainPowerStateTime = new Date(jp.getLong("MainPowerStateTime"));
                    p.TamperAlarmState = jp.getInt("TamperAlarmState");
                    p.TamperStateTime = new Date(jp.getLong("TamperStateTime"));
                    JSONArray ocs = jp.getJSONArray("OCs");
                    for (int j = 0; j < ocs.length(); j++) {
                        PrivateOC oc = new PrivateOC();
                        oc.Idx = ocs.getJSONObject(j).getInt("Idx");
                        oc.State = OCState.valueOf(ocs.getJSONObject(j).getString("State"));
                        oc.StateUpdateTime = new Date(ocs.getJSONObject(j).getLong("StateUpdateTime"));
                        p.OCs.add(oc);
                    }
                    JSONArray measures = jp.getJSONArray("Measures");
                    for (int j = 0; j < measures.length(); j++) {
                        PrivateMeasure pm = new PrivateMeasure();
                        pm.Name = measures.getJSONObject(j).getString("Name");
                        pm.Value = measures.getJSONObject(j).getString("Value");
                        pm.ValueUpdateTime = new Date(measures.getJSONObject(j).getLong("ValueUpdateTime"));
                        p.Measures.add(pm);
                    }
                    JSONArray events = jp.getJSONArray("Events");
                    for (int j = 0; j < events.length(); j++) {
                        JSONObject je = events.getJSONObject(j);
                        PrivateEvent ev = new PrivateEvent();
                        ev.Date = je.getString("Date");
                        ev.Time = je.getString("Time");
                        ev.Message = je.getString("Message");
                        ev.User = je.getString("User");
                        ev.Type = je.getInt("Type");
                        p.Events.add(ev);
                    }
                }
                Units.add(unit);
            }
        } catch (Exception ex) {
            Log.d("MonitorService", "load units", ex);
        }
    }
}
