/*
 * Stands in for the GSM network between the phone and the panels: as a shadow of SmsManager it
 * keeps Robolectric's record of each sent SMS and hands the text to the stand-in Panel registered
 * under that number (numbers match on their last ten digits); deliver() brings an SMS to the app
 * as the phone's radio does: a GSM SMS-DELIVER PDU (UCS2 text) in the ordered SMS_RECEIVED broadcast.
 */
package ru.talmelia.MiragePrivate.Monitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class PhoneNetwork extends ShadowSmsManager {
    private static final Map<String, Panel> panels = new HashMap<>();
    private static final Queue<Intent> queue = new ArrayDeque<>();
    private static boolean busy;
    private static Application app;

    @Implementation
    @Override
    protected void sendTextMessage(String to, String sc, String text, PendingIntent sent, PendingIntent delivered) {
        super.sendTextMessage(to, sc, text, sent, delivered);
        Panel p = panels().get(key(to));
        if (p != null) p.receive(text);
    }

    /** The panels on the network; emptied when a new test's application is up. */
    static Map<String, Panel> panels() {
        if (app != RuntimeEnvironment.getApplication()) { panels.clear(); queue.clear(); busy = false; app = RuntimeEnvironment.getApplication(); }
        return panels;
    }

    static String key(String phone) {
        String d = phone.replaceAll("\\D", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    /** Delivers an SMS from the number to the app now and runs the main looper's due tasks. */
    public static void deliver(String from, String text) {
        send(from, text, System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the clock by that many milliseconds, running what falls due (the panels' answers). */
    public static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Queues the SMS (a text over one UCS2 PDU goes as several, split at line breaks) and sends the
     * ordered SMS_RECEIVED broadcasts one main-looper task apart: Robolectric gives a receiver the
     * result of a broadcast when it posts it, so two posted at once to one receiver clash
     * ("Broadcast already finished").
     */
    static void send(String from, String text, long time) {
        panels();
        for (String part : split(text)) {
            Intent i = new Intent("android.provider.Telephony.SMS_RECEIVED").setPackage(app.getPackageName());
            queue.add(i.putExtra("pdus", new Object[] {pdu(from, part, time)}).putExtra("format", "3gpp"));
        }
        if (!busy) next();
    }

    private static void next() {
        Intent i = queue.poll();
        busy = i != null;
        if (busy) {
            app.sendOrderedBroadcast(i, null);
            new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { next(); } });
        }
    }

    static List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        String cur = "";
        for (String line : text.split("\n")) {
            for (; line.length() > 70; line = line.substring(70)) { add(parts, cur); cur = ""; parts.add(line.substring(0, 70)); }
            if (cur.isEmpty() || cur.length() + 1 + line.length() <= 70) cur = cur.isEmpty() ? line : cur + "\n" + line;
            else { parts.add(cur); cur = line; }
        }
        add(parts, cur);
        return parts;
    }

    private static void add(List<String> parts, String s) { if (!s.isEmpty()) parts.add(s); }

    /** A GSM SMS-DELIVER PDU (3GPP TS 23.040) with no SMSC, UCS2 text and the time stamp of that moment. */
    static byte[] pdu(String from, String text, long time) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);    // no SMSC address
        b.write(0x04); // SMS-DELIVER, no more messages to send
        String digits = from.replaceAll("\\D", "");
        b.write(digits.length());
        b.write(from.startsWith("+") ? 0x91 : 0x81);
        bcd(b, digits.length() % 2 == 0 ? digits : digits + "F");
        b.write(0);    // PID
        b.write(0x08); // DCS: UCS2
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int q = (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 900000, z = Math.abs(q);
        bcd(b, String.format("%02d%02d%02d%02d%02d%02d", c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
        b.write(z / 10 | z % 10 << 4 | (q < 0 ? 0x08 : 0)); // time zone in quarter hours, bit 3 its sign
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        b.write(ud.length);
        b.write(ud, 0, ud.length);
        return b.toByteArray();
    }

    /** Semi-octets: each pair of digits as one byte, the first digit in the low nibble. */
    private static void bcd(ByteArrayOutputStream b, String s) {
        for (int k = 0; k < s.length(); k += 2) b.write(Character.digit(s.charAt(k), 16) | Character.digit(s.charAt(k + 1), 16) << 4);
    }
}
