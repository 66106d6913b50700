/*
 * Static helpers for the data layer: whole-file text reading and writing, lazily created shared
 * thread pools, the per-platform application data folder, a shared SecureRandom, and callmeOnce.
 * callmeOnce collapses repeated requests for the same task id into one run. It schedules on the
 * timer pool, then hands the work to the JavaFX application thread or to the cached pool.
 */
package com.bramelia.apps.mm.datasource;

import com.bramelia.comps.util.MedicalUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Useful junk for data manipulation
 */
public class DataUtils {

    public static String readStringFromFile(File file) {
        return readStringFromFile(file, "UTF-8");
    }

    /**
     * Returns null both when the file is missing and when reading fails, so callers cannot tell
     * the two apart. Half the file's byte length is only an initial buffer size.
     */
    public static String readStringFromFile(File file, String enc) {
        if (file.exists()) {
            try {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), enc))) {
                    try (StringWriter sw = new StringWriter((int) file.length() / 2)) {
                        br.transferTo(sw);
                        return sw.toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public static void writeStringToFile(File file, String s) {
        writeStringToFile(file, s, "UTF-8");
    }

    /**
     * Replaces the whole file content; failures are printed and swallowed.
     */
    public static void writeStringToFile(File file, String s, String encoding) {
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding))) {
            bw.write(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static ScheduledExecutorService TIMER;

    /**
     * Created on first call; synchronized, so concurrent first calls share one pool of three
     * threads.
     */
    public synchronized static ScheduledExecutorService getTimer() {
        if (TIMER == null) {
            TIMER = Executors.newScheduledThreadPool(3);
        }
        return TIMER;
    }

    private static ExecutorService EXE;

    public synchronized static ExecutorService getExe () {
        if (EXE == null) {
            // Threads are daemons, so pending work does not keep the JVM running at exit.
            EXE = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setName("getExe");
                thread.setPriority(Thread.NORM_PRIORITY);
                thread.setDaemon(true);
                return thread;
            });
        }
        return EXE;
    }

    /**
     * Uses a subfolder of APPDATA on Windows and a hidden folder in the home directory elsewhere.
     * mkdirs creates it when missing, and its result is ignored.
     */
    public static File getApplicationDataFolder() {
        File ret;
        if (MedicalUtils.isWindows()) {
            ret = new File(System.getenv("APPDATA"), "sideline");
        } else {
            ret = new File(System.getProperty("user.home"), ".xpsun");
        }
        ret.mkdirs();
        return ret;
    }

    public final static Random RAND = new SecureRandom();

    private static final ConcurrentHashMap<Long, Long> INVOS = new ConcurrentHashMap<>();

    /**
     * Runs runMe after ms, unless the same taskId is scheduled again meanwhile.
     * @param edt if runMe runs on the FX application thread
     */
    public static void callmeOnce(long taskId, long ms, boolean edt, Runnable runMe) {
        // Each call stamps the task id with a fresh random token, replacing any earlier token.
        final long myInvo = RAND.nextLong();
        INVOS.put(taskId, myInvo);
        getTimer().schedule(new Runnable() {
            @Override
            public void run() {
                Long lastInvo = INVOS.get(taskId);
                // Only the latest token for an id runs. With ms=200, calls at 0 ms and 100 ms run
                // runMe once, near 300 ms, because the first timer finds the second token. The
                // two-argument remove keeps any newer token stored since the check.
                if (lastInvo != null && lastInvo.longValue() == myInvo) {
                    INVOS.remove(taskId, myInvo);
                    if (edt) {
                        Platform.runLater(runMe);
                    } else {
                        getExe().submit(runMe);
                    }
                }
            }
        }, ms, TimeUnit.MILLISECONDS);
    }
}
