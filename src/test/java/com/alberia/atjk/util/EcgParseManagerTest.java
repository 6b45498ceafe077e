package com.alberia.atjk.util;

import static org.junit.Assert.assertEquals;

import com.alberia.atjk.entity.ArhythmiaEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EcgParseManagerTest {

    private static void assertCounts(ArhythmiaEntity e, int tachy, int brady, int apb, int pvc, int arrest, int vt) {
        assertEquals(Arrays.asList(tachy, brady, apb, pvc, arrest, vt),
                Arrays.asList(e.tachycardia, e.bradycardia, e.apb, e.pvc, e.arrest, e.vt));
    }

    @Test
    public void findsBeatsAndCountsArrhythmiasInAFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "made.ecg");
        // regular 800 ms; a premature beat with a full compensatory pause, one without; a 2.5 s pause
        SportManagerTest.writeEcg(file, 18500, SportManagerTest.beats(400, 800, 800, 800, 800, 800, 480, 1120, 800, 800, 800,
                800, 480, 800, 800, 800, 800, 2500, 800, 800));
        EcgParseManager manager = new EcgParseManager(RuntimeEnvironment.getApplication(), null);
        assertCounts(manager.parseRealEcgFile(file, false), 0, 0, 1, 1, 1, 0);
    }

    @Test
    public void classifiesRhythmRuns() {
        assertCounts(EcgParseManager.classify(Arrays.asList(800, 750, 700, 650, 590, 580, 570, 560, 560)), 1, 0, 0, 0, 0, 0);
        assertCounts(EcgParseManager.classify(Arrays.asList(1000, 1100, 1250, 1300, 1300, 1300, 1300)), 0, 1, 0, 0, 0, 0);
        assertCounts(EcgParseManager.classify(Arrays.asList(800, 800, 800, 800, 800, 450, 450, 450, 800, 800)), 0, 0, 0, 0, 0, 1);
        // three fast RR are not yet an episode, two premature beats not yet a run:
        // the first without a full compensatory pause, the second with one
        assertCounts(EcgParseManager.classify(Arrays.asList(800, 800, 800, 800, 590, 500, 1100, 800)), 0, 0, 1, 1, 0, 0);
    }
}
