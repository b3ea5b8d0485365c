/*
 * Stands in for an SMS-controlled GSM security panel: a device with its own phone number and
 * password, partitions 1-4 on guard or not, outputs, temperature sensors, SIM balance and battery,
 * mains and tamper states. It takes the app's command SMS from PhoneNetwork, keeps them in
 * received, and answers from its state by SMS from its number after a delay, as a real panel does.
 */
package ru.talmelia.MiragePrivate.Monitor;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class Panel {
    public final String phone;
    public String password;
    public int sim = 1;                           // the SIM index its BALANCE answer names
    public final boolean[] armed = new boolean[5], alarm = new boolean[5]; // partitions 1..4
    public final boolean[] outputs;               // outputs 1..n (index 0 unused)
    public int[] temperatures = {23};             // T1, T2, ...
    public String balance = "100.50р";
    public boolean batteryLow, mainsFail, tamper, online;
    public long delay = 2000;                     // ms of Robolectric's clock before an answer
    public final List<String> received = new ArrayList<>();

    /** A panel on the network under that number, with that password ("" for none) and n outputs. */
    public Panel(String phone, String password, int outputs) {
        this.phone = phone;
        this.password = password;
        this.outputs = new boolean[outputs + 1];
        PhoneNetwork.panels().put(PhoneNetwork.key(phone), this);
    }

    /** Sends a line of its own (e.g. "Раздел 1: Тревога") to the app now. */
    public void event(String text) { PhoneNetwork.deliver(phone, text); }

    /** Raises an alarm in partition n and reports it. */
    public void raiseAlarm(int n) { alarm[n] = true; event("Раздел " + n + ": Тревога"); }

    void receive(final String text) {
        received.add(text);
        final String answer = answer(text);
        if (answer != null) new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() { PhoneNetwork.send(phone, answer, System.currentTimeMillis()); }
        }, delay);
    }

    String answer(String text) {
        String cmd = text;
        if (!password.isEmpty()) {
            if (!text.startsWith(password + " ")) return "Неверный пароль";
            cmd = text.substring(password.length() + 1);
        }
        String[] a = cmd.trim().split("\\s+");
        int n = a.length > 1 && a[1].matches("\\d{1,2}") ? Integer.parseInt(a[1]) : 0;
        boolean part = n >= 1 && n <= 4, out = n >= 1 && n < outputs.length;
        switch (a[0] + a.length) {
            case "ARM2": if (!part) return null; armed[n] = true; return guard(n) + " (кв)";
            case "DISARM2": if (!part) return null; armed[n] = alarm[n] = false; return guard(n) + " (кв)";
            case "STATE2": return part ? guard(n) + "\nРаздел " + n + (alarm[n] ? ": Тревога" : ": норма") : null;
            case "BALANCE1": return "SIM" + sim + " Баланс: " + balance;
            case "POWER1": return "АКБ: " + (batteryLow ? "разряд" : "норма") + "\n220В: " + (mainsFail ? "авария" : "норма");
            case "TAMPER1": return "Тампер: " + (tamper ? "авария" : "норма");
            case "TEMP1": {
                StringBuilder s = new StringBuilder();
                for (int k = 0; k < temperatures.length; k++) s.append(k > 0 ? "\n" : "").append("T").append(k + 1).append(": ").append(temperatures[k]).append("C");
                return s.toString();
            }
            case "OUTPUTS1": {
                StringBuilder s = new StringBuilder();
                for (int k = 1; k < outputs.length; k++) s.append(k > 1 ? "\n" : "").append(output(k));
                return s.length() > 0 ? s.toString() : null;
            }
            case "OUT3": case "RELAY3":
                if (!out || !a[2].matches("ON|OFF")) return null;
                outputs[n] = a[2].equals("ON");
                return output(n);
            case "GPRS4": online = true; return "GPRS: подключен";
            default: return null;
        }
    }

    private String guard(int n) { return "Раздел " + n + (armed[n] ? ": на охране" : ": снят с охраны"); }

    private String output(int k) { return "Выход " + k + ": " + (outputs[k] ? "вкл" : "выкл"); }
}
