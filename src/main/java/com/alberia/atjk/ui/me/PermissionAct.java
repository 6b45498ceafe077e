/*
 * Sends the user to system screens where the app's background auto-start and power-saving limits
 * can be changed. Each of the two buttons calls one method, which picks a target from
 * Build.MANUFACTURER by exact, case-sensitive string match. A match points the intent at a vendor
 * settings activity, either by component name or by a vendor action. No match falls back to a
 * generic target. If anything in the try block throws, the catch opens the general system settings
 * screen instead.
 */
package com.alberia.atjk.ui.me;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.alberia.atjk.R;
import com.alberia.atjk.ui.base.BaseAct;

public class PermissionAct extends BaseAct {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_permission);

        findViewById(R.id.btn_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpStartInterface();
            }
        });

        findViewById(R.id.btn_power).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpPower();
            }
        });
    }

    /**
     * 跳转到权限管理 的页面
     */
    public void jumpStartInterface() {
        // Build.MANUFACTURER is compared with equals, so the case must match exactly; any other
        // spelling or casing falls to the final else branch.
        String brand = Build.MANUFACTURER;
        Intent intent = new Intent();
        try {
            // NEW_TASK is set only on this intent; the fallback intent built in the catch is new
            // and does not carry it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.e("HLQ_Struggle", "******************当前手机型号为：" + brand);
            ComponentName componentName ;
            if (brand.equals("Xiaomi")) { // 小米
                componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            } else if (brand.equals("Letv")) { //乐视
                intent.setAction("com.letv.android.permissionautoboot");
                componentName = null;
            } else if (brand.equals("samsung")) { //三星
                componentName = new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity");
            } else if (brand.equals("HUAWEI")) { //华为
                componentName = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            } else if (brand.equals("vivo")) { //Vivo
                // unflattenFromString reads the "package/class" form, and a class name that starts
                // with a dot is taken as relative to that package.
                componentName = ComponentName.unflattenFromString("com.iqoo.secure/.safeguard.PurviewTabActivity");
            } else if (brand.equals("Meizu")) { //魅族
                componentName = ComponentName.unflattenFromString("com.meizu.safe/.permission.PermissionMainActivity");
            } else if (brand.equals("OPPO")) { //OPPO
                componentName = ComponentName.unflattenFromString("com.oppo.safe/.permission.startup.StartupAppListActivity");
            } else if (brand.equals("ulong")) { //酷派
                componentName = new ComponentName("com.yulong.android.coolsafe", ".ui.activity.autorun.AutoRunListActivity");
            } else {
                // 其他机型打开应用详情页面
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    componentName  = null;
                } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                    intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
                    componentName = null;
                } else {
                    componentName = null;
                }
            }
            // A null component leaves the intent to be resolved by its action and data alone.
            intent.setComponent(componentName);
            startActivity(intent);
        } catch (Exception e) { //抛出异常就直接打开设置页面
            // The catch handles any Exception from building or starting the vendor intent,
            // including a target activity that does not exist on the device, and opens the general
            // settings list.
            intent = new Intent(Settings.ACTION_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     *跳转到省电策略页面
     *
     */
    private void jumpPower() {

        // Matches Build.MANUFACTURER the same way as jumpStartInterface, with a different set of
        // targets for power-saving rules.
        String brand = Build.MANUFACTURER;

        Intent intent = new Intent();

        try {

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.e("HLQ_Struggle", "******************当前手机型号为：" + brand);

            ComponentName componentName;

            if (brand.equals("Xiaomi")) { // 小米

                // This branch uses an action plus extras that give a package name and display
                // label, instead of a component.
                intent.setAction("miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY");
                intent.putExtra("package_name", "com.alberia.hx");
                intent.putExtra("package_label", getString(R.string.app_name2));
                componentName = null;

            } else if (brand.equals("HUAWEI")) {

                componentName = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");

            } else if (brand.equals("vivo")) {

                componentName = ComponentName.unflattenFromString("com.iqoo.secure/.ui.phoneoptimize.AddWhiteListActivity");

            } else if (brand.equals("OPPO")) {

                componentName = ComponentName.unflattenFromString("com.coloros.oppoguardelf/com.coloros.powermanager.fuelgaue.PowerUsageModelActivity");
            } else {

                // Unmatched manufacturers get an intent with no action and no component; if
                // startActivity throws for it, the catch opens general settings.
                componentName = null;
            }

            intent.setComponent(componentName);

            startActivity(intent);



        } catch (Exception e) { //抛出异常就直接打开设置页面

            intent = new Intent(Settings.ACTION_SETTINGS);

            startActivity(intent);

        }

    }
}
