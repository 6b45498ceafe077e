/*
 * Checks that the permission screen's two buttons open a phone maker's own power and background
 * screens. When the maker is unknown, both buttons fall back to the system settings screen.
 * Build.MANUFACTURER is set by reflection before the screen is built, and the started intents are
 * read back from the activity's shadow.
 */
package com.alberia.atjk.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import com.alberia.atjk.R;
import com.alberia.atjk.ui.me.PermissionAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionActTest {

    /**
     * The field is a static final on Build, so it is written through ReflectionHelpers. It must be
     * set before setup builds the screen.
     */
    private PermissionAct open(String manufacturer) {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        return Robolectric.buildActivity(PermissionAct.class).setup().get();
    }

    @Test
    public void buttonsOpenTheMakersScreens() {
        PermissionAct act = open("HUAWEI");
        act.findViewById(R.id.btn_background).performClick();
        assertEquals(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
                shadowOf(act).getNextStartedActivity().getComponent());
        act.findViewById(R.id.btn_power).performClick();
        assertEquals(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                shadowOf(act).getNextStartedActivity().getComponent());
    }

    @Test
    public void unknownMakerFallsBackToSettings() {
        // only the settings screen can be started on this device
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Settings";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), info);
        PermissionAct act = open("nobody");
        act.findViewById(R.id.btn_power).performClick();
        // For an unknown maker, both buttons end on the same settings action.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
        act.findViewById(R.id.btn_background).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
    }
}
