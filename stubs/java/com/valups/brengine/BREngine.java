// Stand-in for the receiver's engine library (the real one is the tuner box driver).
// It simulates one tuner environment read from a properties file: system property
// "brengine.receiver", default stubs/receiver.properties (keys: see that file).
// Events go to the registered handlers as Message(what, arg1, arg2).
package com.valups.brengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valups.brengine.channellist.DVBTChannelKey;
import com.valups.brengine.channellist.T1ChannelInfo;
import com.valups.brengine.multisound.MultiSoundLangInfo;
import com.valups.brengine.scanlist.T1ScanDataInfo;
import com.valups.brengine.scanlist.T1ScanDataProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class BREngine {
    public enum JCFG_STANDARD { DVBT }

    private static final String TAG = "BREngine";
    private static final int STEP_MS = 50;
    private static BREngine instance;

    public static synchronized BREngine getInstance() {
        if (instance == null)
            instance = new BREngine();
        return instance;
    }

    private static class Scan {
        int id;
        long used;
        String country = "", name = "";
        final List<T1ChannelInfo> channels = new ArrayList<>();
    }

    private volatile Properties env = new Properties();
    private String envFile;
    /** Receiver files whose box setChMode switched to home network mode; the box keeps its mode. */
    private final Set<String> homeNetworkFiles = new HashSet<>();
    private Handler eventHandler;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private Handler main;

    private List<String[]> found = new ArrayList<>();
    private int finderIndex;
    private boolean finderDone;

    private boolean connected, playing;
    private String charset;
    private int streamMode = 1, autoShutdown, usbMode, apHandle;
    private List<TvnbAPInfo> apList;
    private int[] playingLangs;
    private int soundLang, preferLang;

    private String storage;
    private final List<Scan> scans = new ArrayList<>();
    private int makingId = -1;
    private long lastStamp;

    private int[] freqs;
    private int freqPos;
    private Scan target;
    private boolean walking, paused;
    private final Runnable step = this::scanStep;

    // ---- environment and events

    private void loadEnv() {
        Properties p = new Properties();
        File f = new File(System.getProperty("brengine.receiver", "stubs/receiver.properties"));
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (Exception e) {
            Log.w(TAG, "no receiver file " + f.getAbsolutePath());
        }
        env = p;
        envFile = f.getAbsolutePath();
    }

    /** Values of prefix.1, prefix.2, … split at ',' and trimmed. */
    private List<String[]> rows(String prefix) {
        List<String[]> l = new ArrayList<>();
        for (int n = 1; env.getProperty(prefix + "." + n) != null; n++) {
            String[] v = env.getProperty(prefix + "." + n).split(",");
            for (int i = 0; i < v.length; i++)
                v[i] = v[i].trim();
            l.add(v);
        }
        return l;
    }

    private static int num(String s) {
        return Integer.parseInt(s.trim());
    }

    /** "a=1; b=2" → {a:1, b:2} */
    private static Map<String, String> parse(String param) {
        Map<String, String> m = new HashMap<>();
        for (String pair : (param == null ? "" : param).split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                m.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return m;
    }

    private Handler main() {
        if (main == null || main.getLooper() != Looper.getMainLooper())
            main = new Handler(Looper.getMainLooper());
        return main;
    }

    private void post(int what, int arg1, int arg2) {
        List<Handler> to = new ArrayList<>(handlers);
        if (eventHandler != null)
            to.add(0, eventHandler);
        for (Handler h : to)
            h.sendMessage(h.obtainMessage(what, arg1, arg2));
    }

    public void setEventHandler(Handler h) { eventHandler = h; }

    public void addEventHandler(Handler h) {
        if (h != null && !handlers.contains(h))
            handlers.add(h);
    }

    public void removeEventHandler(Handler h) { handlers.remove(h); }

    // ---- session

    /** Starts a fresh engine session. */
    public void create(Context context) {
        stopWalk();
        eventHandler = null;
        handlers.clear();
        loadEnv();
        connected = playing = false;
        playingLangs = null;
        storage = null;
        scans.clear();
        makingId = -1;
    }

    public boolean initialize(String param) {
        storage = parse(param).get("storage-filepath");
        if (storage == null)
            return false;
        loadScans();
        return true;
    }

    /** Posts 1000 with (2,0) connected, (1,2) no such device, (1,3) device in use. */
    public boolean connect(String param) {
        Map<String, String> p = parse(param);
        if (!"dvb-t".equals(p.get("standard")))
            return false;
        String url = p.get("deviceUrl");
        String want = p.containsKey("serverIp") ? p.get("serverIp")
                : url == null ? null : url.replaceFirst("^\\w+://", "").replaceFirst("/.*", "");
        boolean there = false;
        for (String[] d : rows("device"))
            there |= want == null || want.equals(d[2]) || want.equals(d[2] + ":" + d[3]);
        boolean inUse = Boolean.parseBoolean(env.getProperty("in.use", "false").trim());
        connected = there && !inUse;
        post(1000, connected ? 2 : 1, connected ? 0 : there ? 3 : 2);
        return true;
    }

    public int getPlatformId() { return connected ? num(env.getProperty("platform", "0")) : 0; }

    public String getFirmwareVersion() { return connected ? env.getProperty("firmware", "").trim() : ""; }

    /** The box switches off: it reports itself detached (1005, arg1 2). */
    public void setRemotePowerOff() {
        connected = false;
        stop();
        post(1005, 2, 0);
    }

    /** The DVB text character set the box decodes names with. */
    public void setCharacterSet(String charsetName) {
        charset = charsetName;
        Log.i(TAG, "character set " + charset);
    }

    public int getAutoShutdownTime() { return autoShutdown; }

    public void setAutoShutdownTime(int minutes) { autoShutdown = minutes; }

    public int getUsbMode() { return usbMode; }

    public void setUsbMode(int mode) { usbMode = mode; }

    // ---- device finder (simulated search answers at once)

    public void setDeviceFinderTimeout(int ms) { }

    public void setDeviceFinderOption(int option) { }

    public synchronized void setDeviceFinderStart() {
        loadEnv();
        found = rows("device");
        finderIndex = 0;
        finderDone = true;
    }

    public synchronized boolean isDeviceFinderSearchCompleted() { return finderDone; }

    public synchronized int getDeviceFinderSearchedCount() { return found.size(); }

    public synchronized void setDeviceFinderDeviceIndex(int index) { finderIndex = index; }

    public synchronized String getDeviceFinderDeviceName() { return found.get(finderIndex)[0]; }

    public synchronized int getDeviceFinderDeviceType() { return num(found.get(finderIndex)[1]); }

    public synchronized String getDeviceFinderDeviceIPAddress() { return found.get(finderIndex)[2]; }

    public synchronized int getDeviceFinderDevicePortNumber() { return num(found.get(finderIndex)[3]); }

    // ---- home network (AP list, channel mode)

    /** Switched on by setChMode, else the receiver file's starting value. */
    public boolean getHomeNetworkMode() {
        return homeNetworkFiles.contains(envFile) || Boolean.parseBoolean(env.getProperty("home.network", "false").trim());
    }

    /** Answers 1004 with arg2 2039 and arg1 a handle for paramToObject (0: no AP). */
    public void setScanAPList() {
        apList = new ArrayList<>();
        for (String[] a : rows("ap")) {
            TvnbAPInfo i = new TvnbAPInfo();
            i.Ssid = a[0];
            i.Encryption = num(a[1]);
            i.Type = num(a[2]);
            apList.add(i);
        }
        post(1004, apList.isEmpty() ? 0 : ++apHandle, 2039);
    }

    public boolean paramToObject(int handle, TvnbAPList list) {
        if (handle == 0 || handle != apHandle)
            return false;
        list.apInfoList.addAll(apList);
        return true;
    }

    /** "mode=LOCF;ssid=<base64>;enc=NONE|WEP|WPA|WPA2;password=<base64>;" (password only when encrypted). */
    public boolean setChMode(String param) {
        Map<String, String> p = parse(param);
        String enc = p.get("enc");
        try {
            if (!"LOCF".equals(p.get("mode")) || !Arrays.asList("NONE", "WEP", "WPA", "WPA2").contains(enc)
                    || Base64.getMimeDecoder().decode(p.get("ssid")).length == 0
                    || p.containsKey("password") == enc.equals("NONE"))
                return false;
            if (p.containsKey("password"))
                Base64.getMimeDecoder().decode(p.get("password"));
        } catch (RuntimeException e) {
            return false;
        }
        homeNetworkFiles.add(envFile);
        return true;
    }

    // ---- playback (state only, no picture)

    private String[] service(int freq, int prog) {
        for (String[] s : rows("service"))
            if (num(s[0]) == freq && num(s[1]) == prog)
                return s;
        return null;
    }

    private static int[] langs(String[] s) {
        List<Integer> l = new ArrayList<>();
        for (String c : (s.length > 5 ? s[5] : "").split(";"))
            if (c.trim().length() == 3)
                l.add((c.trim().charAt(0) << 16) | (c.trim().charAt(1) << 8) | c.trim().charAt(2));
        int[] a = new int[l.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = l.get(i);
        return a;
    }

    private static boolean has(int[] a, int v) {
        if (a != null)
            for (int x : a)
                if (x == v)
                    return true;
        return false;
    }

    public boolean play(DVBTChannelKey key) {
        String[] s = key == null ? null : service(key.frequency, key.programNumber);
        if (s == null)
            return false;
        playing = true;
        playingLangs = langs(s);
        soundLang = has(playingLangs, preferLang) ? preferLang : playingLangs.length > 0 ? playingLangs[0] : 0;
        return true;
    }

    public boolean playFile(String path) {
        if (path == null || !new File(path).isFile())
            return false;
        playing = true;
        playingLangs = null;
        return true;
    }

    public void stop() {
        playing = false;
        playingLangs = null;
    }

    public void requestEPG(int serviceId) { Log.i(TAG, "EPG requested for service " + serviceId); }

    /** 1 live broadcast, 2 recorded files. */
    public void switchStreamMode(int mode) { streamMode = mode; }

    public void getStatus(T1Status st) {
        st.isPlaying = playing;
        st.isRecording = false; // nothing records in the stand-in
    }

    public MultiSoundLangInfo getMultiSoundLangInfo() {
        if (playingLangs == null)
            return null;
        MultiSoundLangInfo i = new MultiSoundLangInfo();
        i.mNumberOfLang = playingLangs.length;
        i.mLangCodeList = playingLangs.clone();
        return i;
    }

    public int getMultiSoundLang() { return soundLang; }

    public void setMultiSoundLang(int code) {
        if (has(playingLangs, code))
            soundLang = code;
    }

    public void setPreferMultiSoundLang(int code) { preferLang = code; }

    // ---- stored scans (the selected one is the one used last)

    private long stamp() {
        return lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
    }

    private Scan scan(int id) {
        for (Scan s : scans)
            if (s.id == id)
                return s;
        return null;
    }

    private Scan selected() {
        Scan sel = null;
        for (Scan s : scans)
            if (sel == null || s.used > sel.used)
                sel = s;
        return sel;
    }

    private static T1ChannelInfo channel(int freq, int prog, String name, boolean radio, int lcn) {
        T1ChannelInfo c = new T1ChannelInfo();
        c.key = new DVBTChannelKey(freq, prog);
        c.name = name;
        c.isAudioOnly = radio;
        c.lcn = lcn;
        return c;
    }

    private static String clean(String s) {
        return s == null ? "" : s.replaceAll("[\t\r\n]", " ");
    }

    // File lines: "S\tid\tused\tcountry\tname", then that scan's "C\tfreq\tprog\tradio\tlcn\tname".
    private void loadScans() {
        scans.clear();
        makingId = -1;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(storage), StandardCharsets.UTF_8))) {
            Scan s = null;
            for (String line; (line = r.readLine()) != null; ) {
                String[] v = line.split("\t", -1);
                if (v[0].equals("S") && v.length == 5) {
                    s = new Scan();
                    s.id = num(v[1]);
                    s.used = Long.parseLong(v[2]);
                    s.country = v[3];
                    s.name = v[4];
                    scans.add(s);
                    lastStamp = Math.max(lastStamp, s.used);
                } else if (v[0].equals("C") && v.length == 6 && s != null) {
                    s.channels.add(channel(num(v[1]), num(v[2]), v[5], v[3].equals("1"), num(v[4])));
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "no stored scans in " + storage);
        }
    }

    private void save() {
        if (storage == null)
            return;
        File f = new File(storage);
        if (f.getParentFile() != null)
            f.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            for (Scan s : scans) {
                w.write("S\t" + s.id + "\t" + s.used + "\t" + clean(s.country) + "\t" + clean(s.name) + "\n");
                for (T1ChannelInfo c : s.channels)
                    w.write("C\t" + c.key.frequency + "\t" + c.key.programNumber + "\t" + (c.isAudioOnly ? 1 : 0)
                            + "\t" + c.lcn + "\t" + clean(c.name) + "\n");
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot store scans in " + storage + ": " + e);
        }
    }

    public int getNumOfScanData() { return scans.size(); }

    public List<T1ScanDataInfo> getScanDataList() {
        List<Scan> l = new ArrayList<>(scans);
        l.sort((a, b) -> Long.compare(b.used, a.used));
        List<T1ScanDataInfo> out = new ArrayList<>();
        for (Scan s : l) {
            T1ScanDataInfo i = new T1ScanDataInfo();
            getScanData(s.id, i);
            out.add(i);
        }
        return out;
    }

    public boolean getScanData(int id, T1ScanDataInfo info) {
        Scan s = scan(id);
        if (s == null)
            return false;
        info.mID = s.id;
        info.mName = s.name;
        info.mNumOfChannels = s.channels.size();
        info.mDateUsed = s.used;
        info.mLangCode = Arrays.copyOf(s.country.toCharArray(), Math.max(4, s.country.length()));
        return true;
    }

    public boolean selectScan(int id) {
        Scan s = scan(id);
        if (s == null)
            return false;
        s.used = stamp();
        save();
        return true;
    }

    public boolean setScanDataProperty(int id, T1ScanDataProperty prop) {
        Scan s = scan(id);
        if (s == null)
            return false;
        s.name = prop.mName;
        String c = prop.mLangCode == null ? "" : new String(prop.mLangCode);
        s.country = c.indexOf('\0') < 0 ? c : c.substring(0, c.indexOf('\0'));
        save();
        return true;
    }

    /** Drops the scan being made; the one used before it is selected again. */
    public void rollbackDataStorage() {
        stopWalk();
        if (scans.remove(scan(makingId)))
            save();
        makingId = -1;
    }

    public int getNumOfScanChannel() {
        Scan s = selected();
        return s == null ? 0 : s.channels.size();
    }

    /** Copies of the selected scan's channels, in found order. */
    public List<T1ChannelInfo> getDVBTChannelList() {
        List<T1ChannelInfo> l = new ArrayList<>();
        Scan s = selected();
        if (s != null)
            for (T1ChannelInfo c : s.channels)
                l.add(channel(c.key.frequency, c.key.programNumber, c.name, c.isAudioOnly, c.lcn));
        return l;
    }

    // ---- scan: walks "freq=" (kHz, comma separated) one frequency per step on the main looper

    public boolean startScan(String param) {
        Map<String, String> p = parse(param);
        if (!"dvb-t".equals(p.get("standard")))
            return false;
        List<Integer> l = new ArrayList<>();
        for (String f : p.getOrDefault("freq", "").split(","))
            if (!f.trim().isEmpty())
                l.add(num(f));
        stopWalk();
        if ("1".equals(p.get("clearstorage")) || scans.isEmpty()) {
            Scan s = new Scan();
            for (Scan o : scans)
                s.id = Math.max(s.id, o.id);
            s.id++;
            s.used = stamp();
            scans.add(s);
            makingId = s.id;
        }
        target = selected();
        freqs = new int[l.size()];
        for (int i = 0; i < freqs.length; i++)
            freqs[i] = l.get(i);
        freqPos = 0;
        walking = true;
        main().postDelayed(step, STEP_MS);
        return true;
    }

    private void scanStep() {
        if (!walking || paused)
            return;
        if (freqPos >= freqs.length) {
            walking = false;
            save();
            post(3001, 0, 0);
            return;
        }
        int f = freqs[freqPos++], detected = 0, added = 0;
        for (String[] s : rows("service")) {
            if (num(s[0]) != f)
                continue;
            detected = 1;
            T1ChannelInfo c = channel(f, num(s[1]), s[2], s[3].equals("radio"), num(s[4]));
            boolean known = false;
            for (T1ChannelInfo o : target.channels)
                known |= o.key.equals(c.key);
            if (!known) {
                target.channels.add(c);
                added++;
            }
        }
        if (added > 0)
            save();
        post(3000, (freqPos << 16) | freqs.length, (detected << 16) | added);
        main().postDelayed(step, STEP_MS);
    }

    private void stopWalk() {
        walking = paused = false;
        if (main != null)
            main.removeCallbacks(step);
    }

    public void pauseScan() {
        paused = true;
        if (main != null)
            main.removeCallbacks(step);
    }

    public void resumeScan() {
        if (walking && paused) {
            paused = false;
            main().postDelayed(step, STEP_MS);
        }
    }

    /** Ends the scan, keeping what was found so far; answers 3001 (1,0). */
    public void stopScan(boolean cancel) {
        stopWalk();
        save();
        post(3001, 1, 0);
    }
}
