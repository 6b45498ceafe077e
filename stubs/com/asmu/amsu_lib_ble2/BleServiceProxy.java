/*
 * Stand-in for the wearable's library (the wearable is a device, which can't be had here): it
 * creates the recording's file and hands it back; the wearable is what fills it.
 *
 * ECG file format: the raw single-lead ECG as 16-bit signed little-endian samples, 150 samples a
 * second, nothing else (no header). A "package" of the wearable is 2 seconds (300 samples).
 */
package com.asmu.amsu_lib_ble2;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BleServiceProxy {

    public static final int SAMPLE_RATE = 150;

    private static final BleServiceProxy instance = new BleServiceProxy();
    private Context context;
    private File recording;

    public static BleServiceProxy getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        recording = null;
    }

    /** Creates the file the wearable records into and returns its full path. */
    public String startRecording() {
        recording = new File(context.getFilesDir(), new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".ecg");
        try {
            recording.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return recording.getAbsolutePath();
    }

    /** The finished recording as {local path, file name}, or an empty array when none was running. */
    public String[] stopRecording() {
        if (recording == null) {
            return new String[0];
        }
        String[] done = {recording.getAbsolutePath(), recording.getName()};
        recording = null;
        return done;
    }
}
