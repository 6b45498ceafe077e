/*
 * Runs the exercise recorder end to end. A session is started, the recording file is overwritten
 * with a made ECG, heart-rate samples are fed in and the main looper clock is advanced. On stop,
 * the report screen receives a SportEntity with the derived totals and scores. Other tests resend
 * a cached session, build an offline report from an ECG file, check the fifteen-in-a-row
 * heart-rate warning and probe each score at its edges through uploadCache. The writeEcg, beats
 * and repeating helpers build made heart traces that are shared with EcgParseManagerTest.
 */
package com.alberia.atjk.util;

import static com.alberia.atjk.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.alberia.atjk.Backend;
import com.alberia.atjk.R;
import com.alberia.atjk.constants.Constants;
import com.alberia.atjk.entity.SportEntity;
import com.alberia.atjk.entity.UserInfoEntity;
import com.alberia.atjk.request.HttpConstants;
import com.alberia.atjk.ui.report.ReportDetailNewAct;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.asmu.amsu_lib_ble2.entity.SynthesizeEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SportManagerTest {

    private BackendServer server;
    private Activity act;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // The stored user gives the recorder age 30, height, weight and BMI. The heart-rate zones
        // and scores checked below are worked from these values.
        UserInfoEntity user = new UserInfoEntity();
        user.age = 30;
        user.height = 170;
        user.weight = 60;
        user.bmi = 22;
        UserUtil.saveUser(user);
        // A plain activity is enough to host the recorder, and its files dir holds the recording.
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A made ECG at 150 Hz: an R wave (a narrow triangle) at each of the given times in ms. */
    static void writeEcg(File file, int lengthMs, List<Integer> beatsMs) throws Exception {
        // The trace has 150 samples per second, so 12000 ms gives 1800 samples. A beat at 400 ms
        // centres on sample 60 and writes 1000 at the peak, falling to 100 five samples either
        // side. Every beat must sit at least five samples inside the trace, or the write goes out
        // of bounds.
        short[] s = new short[lengthMs * 150 / 1000];
        for (int t : beatsMs) {
            for (int k = -5; k <= 5; k++) {
                s[t * 150 / 1000 + k] = (short) (1000 - 180 * Math.abs(k));
            }
        }
        // Written as little-endian 16-bit samples, two bytes each.
        ByteBuffer buffer = ByteBuffer.allocate(s.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(s);
        Files.write(file.toPath(), buffer.array());
    }

    /**
     * Turns RR intervals into beat times: beats(400, 800, 480) gives 400, 1200, 1680.
     */
    static List<Integer> beats(int first, int... rr) {
        List<Integer> list = new ArrayList<>(Collections.singletonList(first));
        for (int r : rr) {
            list.add(list.get(list.size() - 1) + r);
        }
        return list;
    }

    /** Beats from first, with count RR intervals that repeat the pattern. */
    static List<Integer> repeating(int first, int count, int... pattern) {
        // For example, repeating(400, 4, 700, 800) uses RR 700, 800, 700, 800 and gives beats at
        // 400, 1100, 1900, 2600 and 3400.
        int[] all = new int[count];
        for (int i = 0; i < count; i++) {
            all[i] = pattern[i % pattern.length];
        }
        return beats(first, all);
    }

    /**
     * SDNN 40 and pNN50 12 are fixed so the cached lists can be checked as [40,40] and [12,12].
     */
    static SynthesizeEntity sample(int hr, int step, int rmssd) {
        SynthesizeEntity entity = new SynthesizeEntity();
        entity.hr = hr;
        entity.step = step;
        entity.rmssd = rmssd;
        entity.sdnn = 40;
        entity.pnn50 = 12;
        return entity;
    }

    private SharedPreferences cache() {
        // The recorder's cache lives in the amsu_ble preferences under Constants.REAL_CACHE_KEY.
        return RuntimeEnvironment.getApplication().getSharedPreferences("amsu_ble", Context.MODE_PRIVATE);
    }

    private File recordingFile() {
        // startRecord must already have created the .ecg file. The first one found is taken, and
        // finding none fails the test.
        for (File f : act.getFilesDir().listFiles()) {
            if (f.getName().endsWith(".ecg")) {
                return f;
            }
        }
        throw new AssertionError("no recording");
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void recordSessionOpensReport() throws Exception {
        Backend.register("13500000001");
        TextView tvTime = new TextView(act);
        SportManager manager = new SportManager(act, tvTime);
        // The recording file is overwritten after startRecord so the parser reads the made trace.
        // Its last beat falls at 400 + 4000 + 480 + 1120 + 2400 = 8400 ms, inside the 12000 ms
        // trace.
        manager.startRecord();
        assertEquals("已运动0分钟", tvTime.getText().toString());
        // one premature beat with a full compensatory pause
        writeEcg(recordingFile(), 12000, beats(400, 800, 800, 800, 800, 800, 480, 1120, 800, 800, 800));
        // Three samples give steps 10 + 20 + 30 = 60 and heart rates of 80, 100 and 150, which
        // average 110. Each sample's heart rate also reaches the server.
        manager.calculationSport(sample(80, 10, 30));
        manager.calculationSport(sample(100, 20, 30));
        manager.calculationSport(sample(150, 30, 30));
        waitFor(() -> server.user("13500000001").heartRates.size() == 3);

        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(39.5);
        fix.setLongitude(116.25);
        ((AMapLocationListener) ReflectionHelpers.getField(manager, "locationListener")).onLocationChanged(fix);

        // Advancing the main looper 181 s moves the minute text to three and puts the step total
        // into the cache. A further 120 s is then given for the route to reach the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        assertEquals("已运动3分钟", tvTime.getText().toString());
        assertTrue(cache().getString(Constants.REAL_CACHE_KEY, "").contains("\"steps\":60"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        waitFor(() -> server.user("13500000001").routes.size() == 1);

        manager.stopRecord();
        Intent report = shadowOf(act).getNextStartedActivity();
        SportEntity entity = report.getParcelableExtra("entity");
        assertEquals(12, entity.time);
        assertEquals(60, entity.steps);
        // 60 steps give 51 m here, and 10 steps give 8.5 m in the next session: both work out to
        // 0.85 m per step.
        assertEquals(51.0f, entity.distance, 0.01f);
        assertEquals(1.87f, entity.calorie, 0.001f);
        assertEquals(110, entity.ahr);
        assertEquals(150, entity.maxhr);
        assertEquals(80, entity.minhr);
        assertEquals(54, entity.fatigueIndex);
        assertEquals(1, entity.arhythmiaTimes);
        // ECG 99, fatigue 50, exercise 100, BMI 100: 39.6 + 15 + 20 + 10
        assertEquals(84, entity.xlm);
        assertEquals("[[39.5,116.25]]", entity.latitudeLongitude);

        // The report screen is built from the same intent and shows the score, plus the distance
        // to two decimals.
        ReportDetailNewAct screen = Robolectric.buildActivity(ReportDetailNewAct.class, report).setup().get();
        assertEquals("综合评分：84", text(screen, R.id.tv_score));
        assertEquals("距离：51.00米", text(screen, R.id.tv_distance));

        // the next session on the same manager: its own distance, and no fix gives no route
        manager.startRecord();
        // The manager is reused for a second session. Its distance starts from zero again, and
        // with no fix in this session no route is kept.
        manager.calculationSport(sample(80, 10, 30));
        manager.stopRecord();
        SportEntity next = shadowOf(act).getNextStartedActivity().getParcelableExtra("entity");
        assertEquals(8.5f, next.distance, 0.01f);
        assertEquals(null, next.latitudeLongitude);
    }

    @Test
    public void resendCachedSession() throws Exception {
        Backend.register("13500000002");
        SportManager manager = new SportManager(act, new TextView(act));
        manager.startRecord();
        // one premature beat with a full compensatory pause
        writeEcg(recordingFile(), 12000, beats(400, 800, 800, 800, 800, 800, 480, 1120, 800, 800, 800));
        // Two samples of 10 steps each. The minute tick at 180 s writes the cache that this test
        // reads back.
        manager.calculationSport(sample(90, 10, 30));
        manager.calculationSport(sample(95, 10, 30));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        String cached = cache().getString(Constants.REAL_CACHE_KEY, "");

        // A second manager with no time view uploads the cache, so the upload does not go through
        // the recording manager.
        new SportManager(act, null).uploadCache(cached);
        waitFor(() -> !server.user("13500000002").sports.isEmpty());
        Map<String, String> record = server.user("13500000002").sports.values().iterator().next();
        String ec = record.get("ec");
        // The ECG file is uploaded and the record keeps its address; the server's copy is found by
        // the last path segment.
        assertTrue(server.file(ec.substring(ec.lastIndexOf('/') + 1)).isFile());
        assertEquals("[40,40]", record.get("sdnn"));
        assertEquals("[12,12]", record.get("pnn50"));
        // 20 steps at 0.85 m give 17.0, and the one premature beat counts as one arrhythmia.
        assertEquals("17.0", record.get("distance"));
        assertEquals("1", record.get("arhythmiaTimes"));
        // After the upload the cache entry is left as an empty string rather than removed.
        waitFor(() -> "".equals(cache().getString(Constants.REAL_CACHE_KEY, null)));
        manager.stopRecord();
    }

    @Test
    public void offlineEcgReport() throws Exception {
        Backend.register("13500000003");
        Map<String, Object> params = Collections.singletonMap("time", "0");
        // The server answers the add with the new report id in errDesc, and the report screen
        // later updates that record.
        int id = Integer.parseInt(Backend.post(HttpConstants.SPORT_ADD_URL, params).getString("errDesc"));
        File ecg = new File(act.getFilesDir(), "offline.ecg");
        // RR 700, 800, 700, ...: the 4 s windows hold 700,800,700,800 | 700,800,700,800,700,800 |
        // 700,800,700,800,700 | 800,700,800,700,800 | 700,800,700,800,700,800. Means 750 or 740/760
        // give heart rates 80, 80, 81, 79, 80 (average 80) and SDNN 50 or sqrt(2400) = 49; every
        // successive difference is 100, so RMSSD 100 and pNN50 100%.
        writeEcg(ecg, 20000, repeating(400, 26, 700, 800));

        // With an ecgFile extra, the report screen parses the file itself; startTime and reportId
        // tie the result to the record.
        Intent intent = new Intent(act, ReportDetailNewAct.class).putExtra("ecgFile", ecg.getPath())
                .putExtra("startTime", 1700000000000L).putExtra("reportId", id);
        ReportDetailNewAct screen = Robolectric.buildActivity(ReportDetailNewAct.class, intent).setup().get();
        waitFor(() -> text(screen, R.id.tv_ahr).equals("平均心率：80"));
        assertEquals("运动时长：20秒", text(screen, R.id.tv_time));
        assertEquals("心律不齐：0次", text(screen, R.id.tv_arhythmia));
        waitFor(() -> "80".equals(server.user("13500000003").sports.get(id).get("ahr")));
        Map<String, String> record = server.user("13500000003").sports.get(id);
        // A 20000 ms trace is reported as 20 seconds.
        assertEquals("20", record.get("time"));
        assertEquals("[50,50,49,49,50]", record.get("sdnn"));
        assertEquals("[100,100,100,100,100]", record.get("rmssd"));
        assertEquals("[100,100,100,100,100]", record.get("pnn50"));
    }

    /** Feeds one sample and waits until its heart rate has reached the server. */
    private int feed(SportManager manager, String phone, int hr, int step) {
        // Counts the entries first, then waits for exactly one more and reads its isWarning flag,
        // so every call checks only its own sample.
        int before = server.user(phone).heartRates.size();
        manager.calculationSport(sample(hr, step, 0));
        waitFor(() -> server.user(phone).heartRates.size() == before + 1);
        return Integer.parseInt(server.user(phone).heartRates.get(before).get("isWarning"));
    }

    @Test
    public void heartRateWarningNeedsFifteenInARow() throws Exception {
        Backend.register("13500000004");
        SportManager manager = new SportManager(act, new TextView(act));
        manager.startRecord();
        String phone = "13500000004";
        // Fourteen high readings raise no warning; the fifteenth in a row does.
        for (int i = 0; i < 14; i++) {
            assertEquals(0, feed(manager, phone, 130, 0));
        }
        assertEquals(1, feed(manager, phone, 130, 0));
        // After the high run, fourteen low readings still raise no warning.
        for (int i = 0; i < 14; i++) {
            assertEquals(0, feed(manager, phone, 45, 0));
        }
        // moving: no warning, and the count starts again
        assertEquals(0, feed(manager, phone, 45, 45));
        // Once the run is broken, fourteen more low readings pass quietly, and the fifteenth
        // warns.
        for (int i = 0; i < 14; i++) {
            assertEquals(0, feed(manager, phone, 45, 0));
        }
        assertEquals(1, feed(manager, phone, 45, 0));
        manager.stopRecord();
    }

    private static Object scoreAfter(String cache, String field) {
        // The host activity is built but not set up. Each call passes a cache holding one field,
        // then reads the named private score field by reflection.
        SportManager manager = new SportManager(Robolectric.buildActivity(Activity.class).get(), null);
        manager.uploadCache(cache);
        return ReflectionHelpers.getField(manager, field);
    }

    @Test
    public void scoresAtTheirEdges() {
        // BMI up to 23 scores 100, 25 scores 72 and 30 scores 2, while 30.1 scores 0.
        assertEquals(100, scoreAfter("{\"userBMI\":22.9}", "bmiScore"));
        assertEquals(100, scoreAfter("{\"userBMI\":23}", "bmiScore"));
        assertEquals(72, scoreAfter("{\"userBMI\":25}", "bmiScore"));
        assertEquals(2, scoreAfter("{\"userBMI\":30}", "bmiScore"));
        assertEquals(0, scoreAfter("{\"userBMI\":30.1}", "bmiScore"));

        // RMSSD 7 scores 0, 8 through 54 score 50, and 55 scores 100. A list holding all four edge
        // values scores 50.
        assertEquals(0, scoreAfter("{\"rmssdList\":[7]}", "pilaoScore"));
        assertEquals(50, scoreAfter("{\"rmssdList\":[8]}", "pilaoScore"));
        assertEquals(50, scoreAfter("{\"rmssdList\":[54]}", "pilaoScore"));
        assertEquals(100, scoreAfter("{\"rmssdList\":[55]}", "pilaoScore"));
        assertEquals(50, scoreAfter("{\"rmssdList\":[7,8,54,55]}", "pilaoScore"));

        // age 30: MHR 190, zones split at 95, 133 and 152
        assertEquals("[0.25,0.25,0.25,0.25]", scoreAfter("{\"hrList\":[95,96,133,152]}", "activityIntensity"));
        // The values 95, 96, 133 and 152 land in four different zones, a quarter each, so 95 is
        // the top of the lowest zone. Eight readings at 95 plus 96 and 133 score 100, while nine
        // at 95 plus 133 drop the score to 59.
        assertEquals(100, scoreAfter("{\"hrList\":[95,95,95,95,95,95,95,95,96,133]}", "sportSocre"));
        assertEquals(59, scoreAfter("{\"hrList\":[95,95,95,95,95,95,95,95,95,133]}", "sportSocre"));
    }
}
