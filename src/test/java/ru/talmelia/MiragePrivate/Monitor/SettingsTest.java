package ru.talmelia.MiragePrivate.Monitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import ru.talmelia.MiragePrivate.Monitor.FileBrowser.FileBrowser;

/** Settings, sound profiles, the start-at-boot box and the start at boot. */
public class SettingsTest extends AppTest {
    static final String DEFAULT = "по умолчанию";
    final Application app = RuntimeEnvironment.getApplication();

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static CheckBox box(android.app.Activity a, int id) {
        return (CheckBox) a.findViewById(id);
    }

    static void tapRow(FileBrowser b, int row) {
        ListView l = b.getListView();
        shadowOf(l).populateItems();
        l.performItemClick(l.getChildAt(row), row, row);
        idle();
    }

    static SettingsActivity openSettings(MainActivity main) {
        click(main, R.id.SettBtn);
        return next(main, SettingsActivity.class);
    }

    int bootState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, StartUpReceiver.class));
    }

    @Test
    public void soundFilePickedInBrowserIsKeptByService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        assertTrue(dir.mkdirs());
        assertTrue(new File(dir, "siren.wav").createNewFile());

        MainActivity main = openMain();
        SettingsActivity settings = openSettings(main);
        assertEquals(DEFAULT, text(settings, R.id.alarmSoundTxt));
        click(settings, R.id.alarmSoundSettingsBtn);
        SoundSettingsActivity sound = next(settings, SoundSettingsActivity.class);
        assertTrue(box(sound, R.id.defaultFileChk).isChecked());
        click(sound, R.id.repeatChk);
        ((SeekBar) sound.findViewById(R.id.volumeBar)).setProgress(40);

        click(sound, R.id.fileBrowseBtn);
        FileBrowser browser = next(sound, FileBrowser.class);
        tapRow(browser, 0); // the folder "Music"
        tapRow(browser, 1); // row 0 is "..", then the file
        assertTrue(browser.isFinishing());
        returnResult(sound, browser);
        assertEquals("siren.wav", text(sound, R.id.fileTxt));
        assertFalse(box(sound, R.id.defaultFileChk).isChecked());

        click(sound, R.id.SaveBtn);
        returnResult(settings, sound);
        assertEquals("siren.wav", text(settings, R.id.alarmSoundTxt));
        assertEquals(DEFAULT, text(settings, R.id.warningSoundTxt));
        click(settings, R.id.SaveBtn);
        returnResult(main, settings);

        String path = dir.getAbsolutePath() + "/siren.wav";
        MonitorService restarted = Robolectric.buildService(MonitorService.class).create().get();
        for (MonitorService s : new MonitorService[]{service, restarted}) {
            assertEquals(path, s.alarmSound);
            assertFalse(s.defaultAlarmSound);
            assertFalse(s.repeatAlarmtSound);
            assertTrue(s.playAlarmSound);
            assertEquals(40, s.alarmSoundVolume);
            assertTrue(s.defaultWarningSound);
        }
    }

    @Test
    public void browseWithoutStoragePermissionAsksForIt() {
        MainActivity main = openMain();
        SettingsActivity settings = openSettings(main);
        click(settings, R.id.infoSoundSettingsBtn);
        SoundSettingsActivity sound = next(settings, SoundSettingsActivity.class);
        click(sound, R.id.fileBrowseBtn);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(sound).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(sound).getNextStartedActivity().getAction());
        while (shadowOf(sound).getNextStartedActivity() != null) ; // MainActivity's own request at start

        String[] perm = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        sound.onRequestPermissionsResult(2, perm, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Отстутствует разрешение на доступ к памяти телефона", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(sound).getNextStartedActivity());
        sound.onRequestPermissionsResult(2, perm, new int[]{PackageManager.PERMISSION_GRANTED});
        next(sound, FileBrowser.class);
    }

    /** Label rule in both screens: default → «по умолчанию», a path → its last segment, no '/' → as is. */
    @Test
    public void soundLabelRule() {
        service.defaultAlarmSound = false;
        service.alarmSound = "/sdcard/Music/a.mp3";
        service.defaultWarningSound = false;
        service.warningSound = "b.wav";
        service.infoSound = "/sdcard/c.wav"; // default still on
        MainActivity main = openMain();
        SettingsActivity settings = openSettings(main);
        assertEquals("a.mp3", text(settings, R.id.alarmSoundTxt));
        assertEquals("b.wav", text(settings, R.id.warningSoundTxt));
        assertEquals(DEFAULT, text(settings, R.id.infoSoundTxt));

        click(settings, R.id.alarmSoundSettingsBtn);
        SoundSettingsActivity sound = next(settings, SoundSettingsActivity.class);
        assertEquals("a.mp3", text(sound, R.id.fileTxt));
        click(sound, R.id.defaultFileChk);
        assertEquals(DEFAULT, text(sound, R.id.fileTxt));
        click(sound, R.id.SaveBtn);
        returnResult(settings, sound);
        assertEquals(DEFAULT, text(settings, R.id.alarmSoundTxt));
    }

    /** FileBrowser: folders, then files, each by name (case aside); an up row «..» only below the start. */
    @Test
    public void fileBrowserListsAndNavigates() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        assertTrue(new File(root, "b").mkdirs() && new File(root, "A/sub").mkdirs());
        assertTrue(new File(root, "a.wav").createNewFile());
        FileBrowser b = Robolectric.buildActivity(FileBrowser.class).setup().get();
        assertEquals(Arrays.asList("A", "b", "a.wav"), names(b));
        tapRow(b, 0);
        assertEquals(new File(root, "A").getAbsolutePath(), b.getTitle().toString());
        assertEquals(Arrays.asList("..", "sub"), names(b));
        tapRow(b, 0);
        assertEquals(Arrays.asList("A", "b", "a.wav"), names(b));
        assertFalse(b.isFinishing());
    }

    static List<Object> names(FileBrowser b) {
        List<Object> r = new ArrayList<>();
        for (int i = 0; i < b.getListAdapter().getCount(); i++) r.add(((Map<?, ?>) b.getListAdapter().getItem(i)).get("name"));
        return r;
    }

    @Test
    public void startAtBootBoxSwitchesReceiver() {
        MainActivity main = openMain();
        shadowOf(main).clickMenuItem(R.id.call_settings);
        SettingsActivity settings = next(main, SettingsActivity.class);
        assertTrue(box(settings, R.id.StartOnBootChk).isChecked());
        click(settings, R.id.StartOnBootChk);
        click(settings, R.id.SaveBtn);
        returnResult(main, settings);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootState());

        settings = openSettings(main);
        assertFalse(box(settings, R.id.StartOnBootChk).isChecked());
        click(settings, R.id.StartOnBootChk);
        click(settings, R.id.SaveBtn);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootState());
    }

    @Test
    public void bootCompletedStartsService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
    }
}
