package com.alberia.atjk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alberia.atjk.entity.ArhythmiaEntity;
import com.asmu.amsu_lib_ble2.BleServiceProxy;
import com.asmu.amsu_lib_ble2.entity.SynthesizeEntity;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * 心电文件分析：找出心跳（R 波），由 RR 间期算心率、心率变异性，并按下面的阈值统计心律不齐。
 * 文件格式见 BleServiceProxy：150 Hz，16 位有符号小端采样。
 */
public class EcgParseManager {

    public interface ParseCallback {
        void ecgReadFile();

        void readEcgComplete(int sportLength);

        void parseOfflineFinish(List<SynthesizeEntity> synthesizeEntity);
    }

    private static final int RATE = BleServiceProxy.SAMPLE_RATE;
    /** One SynthesizeEntity covers 4 seconds, one package of the wearable 2 seconds. */
    private static final int WINDOW = 4 * RATE;
    private static final int PACKAGE = 2 * RATE;
    /** An R wave rises above half the highest peak, at least 250 ms after the last one. */
    private static final double PEAK_FRACTION = 0.5;
    private static final int REFRACTORY = RATE / 4;
    /** RR below 600 ms is a rate over 100, above 1200 ms one under 50; 4 such RR in a row make one episode. */
    private static final int FAST_RR = 600;
    private static final int SLOW_RR = 1200;
    private static final int EPISODE_RUN = 4;
    /** A pause of over 2 seconds is an arrest. */
    private static final int ARREST_RR = 2000;
    /**
     * A beat is premature when its RR is under 80% of the mean of the last 4 normal RR. With a full
     * compensatory pause (its RR and the next add up to 1.9 of that mean or more) it is ventricular,
     * otherwise atrial; 3 premature beats in a row are one run of ventricular tachycardia.
     */
    private static final double PREMATURE = 0.8;
    private static final double COMPENSATORY = 1.9;
    private static final int VT_RUN = 3;

    private final ParseCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public EcgParseManager(Context context, ParseCallback callback) {
        this.callback = callback;
    }

    /**
     * Counts the arrhythmias of the file; with notifyProgress the callback hears when reading
     * starts and how many seconds the file held.
     */
    public ArhythmiaEntity parseRealEcgFile(File file, boolean notifyProgress) {
        if (notifyProgress) {
            callback.ecgReadFile();
        }
        short[] samples = read(file);
        ArhythmiaEntity entity = classify(rrIntervals(findBeats(samples)));
        if (notifyProgress) {
            callback.readEcgComplete(samples.length / RATE);
        }
        return entity;
    }

    /**
     * Parses the file off the main thread into one SynthesizeEntity per 4 seconds; the first one
     * carries the file's arrhythmia counts and its number of packages. The list goes to
     * parseOfflineFinish on the main thread.
     */
    public void parseEcgOfflineData(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                short[] samples = read(new File(path));
                List<Integer> beats = findBeats(samples);
                List<Integer> rr = rrIntervals(beats);
                final List<SynthesizeEntity> list = new ArrayList<>();
                for (int start = 0; start + WINDOW <= samples.length; start += WINDOW) {
                    // rr[i - 1] is the interval that ends at beat i
                    List<Integer> windowRr = new ArrayList<>();
                    for (int i = 1; i < beats.size(); i++) {
                        if (beats.get(i) >= start && beats.get(i) < start + WINDOW) {
                            windowRr.add(rr.get(i - 1));
                        }
                    }
                    list.add(variability(windowRr));
                }
                if (!list.isEmpty()) {
                    ArhythmiaEntity arhythmia = classify(rr);
                    SynthesizeEntity first = list.get(0);
                    first.RR_Tachycardia = arhythmia.tachycardia;
                    first.RR_Bradycardia = arhythmia.bradycardia;
                    first.RR_Apb = arhythmia.apb;
                    first.RR_Pvc = arhythmia.pvc;
                    first.arrest = arhythmia.arrest;
                    first.vt = arhythmia.vt;
                    first.allPackage = samples.length / PACKAGE;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.parseOfflineFinish(list);
                    }
                });
            }
        }).start();
    }

    private static short[] read(File file) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            short[] samples = new short[buffer.remaining() / 2];
            buffer.asShortBuffer().get(samples);
            return samples;
        } catch (IOException e) {
            e.printStackTrace();
            return new short[0];
        }
    }

    /** Sample indexes of the R waves. */
    static List<Integer> findBeats(short[] s) {
        List<Integer> beats = new ArrayList<>();
        double mean = 0;
        double max = 0;
        for (short v : s) {
            mean += v;
        }
        mean /= Math.max(1, s.length);
        for (short v : s) {
            max = Math.max(max, v - mean);
        }
        double threshold = max * PEAK_FRACTION;
        for (int i = 1; i < s.length - 1; i++) {
            double v = s[i] - mean;
            boolean peak = v > threshold && s[i] >= s[i - 1] && s[i] > s[i + 1];
            if (peak && (beats.isEmpty() || i - beats.get(beats.size() - 1) > REFRACTORY)) {
                beats.add(i);
            }
        }
        return beats;
    }

    private static List<Integer> rrIntervals(List<Integer> beats) {
        List<Integer> rr = new ArrayList<>();
        for (int i = 1; i < beats.size(); i++) {
            rr.add((beats.get(i) - beats.get(i - 1)) * 1000 / RATE);
        }
        return rr;
    }

    static ArhythmiaEntity classify(List<Integer> rr) {
        ArhythmiaEntity entity = new ArhythmiaEntity();
        int fastRun = 0;
        int slowRun = 0;
        List<Integer> normal = new ArrayList<>();
        int n = rr.size();
        double[] reference = new double[n];
        boolean[] premature = new boolean[n];
        for (int i = 0; i < n; i++) {
            int r = rr.get(i);
            if (r > ARREST_RR) {
                entity.arrest++;
            }
            fastRun = r < FAST_RR ? fastRun + 1 : 0;
            slowRun = r > SLOW_RR && r <= ARREST_RR ? slowRun + 1 : 0;
            if (fastRun == EPISODE_RUN) {
                entity.tachycardia++;
            }
            if (slowRun == EPISODE_RUN) {
                entity.bradycardia++;
            }
            if (normal.size() >= 4) {
                double sum = 0;
                for (int k = normal.size() - 4; k < normal.size(); k++) {
                    sum += normal.get(k);
                }
                reference[i] = sum / 4;
                premature[i] = r < PREMATURE * reference[i];
            }
            if (!premature[i] && (i == 0 || !premature[i - 1]) && r <= ARREST_RR) {
                normal.add(r);
            }
        }
        for (int i = 0; i < n; ) {
            int end = i;
            while (end < n && premature[end]) {
                end++;
            }
            if (end - i >= VT_RUN) {
                entity.vt++;
            } else {
                for (int k = i; k < end; k++) {
                    int next = k + 1 < n ? rr.get(k + 1) : 0;
                    if (rr.get(k) + next >= COMPENSATORY * reference[k]) {
                        entity.pvc++;
                    } else {
                        entity.apb++;
                    }
                }
            }
            i = Math.max(end, i + 1);
        }
        return entity;
    }

    /** Heart rate, SDNN, RMSSD and pNN50 of the RR intervals; 0 where there are too few. */
    private static SynthesizeEntity variability(List<Integer> rr) {
        SynthesizeEntity entity = new SynthesizeEntity();
        if (rr.isEmpty()) {
            return entity;
        }
        double mean = 0;
        for (int r : rr) {
            mean += r;
        }
        mean /= rr.size();
        double variance = 0;
        double squares = 0;
        int over50 = 0;
        for (int i = 0; i < rr.size(); i++) {
            variance += (rr.get(i) - mean) * (rr.get(i) - mean);
            if (i > 0) {
                int diff = rr.get(i) - rr.get(i - 1);
                squares += diff * diff;
                over50 += Math.abs(diff) > 50 ? 1 : 0;
            }
        }
        entity.hr = (int) Math.round(60000 / mean);
        entity.sdnn = (int) Math.round(Math.sqrt(variance / rr.size()));
        if (rr.size() > 1) {
            entity.rmssd = (int) Math.round(Math.sqrt(squares / (rr.size() - 1)));
            entity.pnn50 = Math.round(100f * over50 / (rr.size() - 1));
        }
        return entity;
    }
}
