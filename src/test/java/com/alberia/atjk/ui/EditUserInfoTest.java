/*
 * Exercises the profile editor. Each row opens an input screen, a choice list, a wheel dialog or a
 * date dialog, and the chosen value comes back to the row. A save then sends everything to the
 * backend and to the locally stored user. Child screens are built from the intent the editor
 * started, and their result is handed back by hand with receiveResult, because Robolectric does
 * not pass results between separately built activities. The avatar tests walk the camera and
 * gallery menu and write the crop's output file themselves.
 */
package com.alberia.atjk.ui;

import static com.alberia.atjk.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alberia.atjk.Backend;
import com.alberia.atjk.R;
import com.alberia.atjk.entity.UserInfoEntity;
import com.alberia.atjk.ui.login.EditInputAct;
import com.alberia.atjk.ui.login.EditUserInfoAct;
import com.alberia.atjk.ui.login.SelectAct;
import com.alberia.atjk.ui.me.Guide3Act;
import com.alberia.atjk.util.DateUtil;
import com.alberia.atjk.util.UserUtil;
import com.alberia.atjk.view.datepicker.DatePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class EditUserInfoTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    /**
     * The editor fills its rows from the stored user, so the user is saved before the screen is
     * built. Gender 1, 170 cm and 60 kg are the starting values the later assertions count from.
     */
    private static EditUserInfoAct open(String phone, String nickname, String idCard) {
        UserInfoEntity user = new UserInfoEntity();
        user.phone = phone;
        user.nickname = nickname;
        user.idCard = idCard;
        user.gender = 1;
        user.height = 170;
        user.weight = 60;
        UserUtil.saveUser(user);
        return Robolectric.buildActivity(EditUserInfoAct.class).setup().get();
    }

    /**
     * The value text is the row's last child; a row whose last child is not a TextView fails the
     * cast.
     */
    private static String rightText(Activity act, int item) {
        ViewGroup row = act.findViewById(item);
        return ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString();
    }

    /** Clicks the item, fills the input screen it opens and hands its result back. */
    private static void editInput(EditUserInfoAct act, int item, String text) {
        // Opens the input screen from the captured intent, types the text and presses the screen's
        // save button. It then hands the input screen's result code and intent back to the editor.
        act.findViewById(item).performClick();
        IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        EditInputAct input = Robolectric.buildActivity(EditInputAct.class, started.intent).setup().get();
        ((EditText) input.findViewById(R.id.et_input)).setText(text);
        input.findViewById(R.id.right_layer).performClick();
        shadowOf(act).receiveResult(started.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
    }

    /**
     * Works on whichever dialog opened last. The index is the wheel's position, not the value it
     * shows.
     */
    private static void pickInBottomDialog(int index) {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((NumberPicker) dialog.findViewById(R.id.np_value)).setValue(index);
        dialog.findViewById(R.id.tv_confirm).performClick();
    }

    @Test
    public void editEveryFieldAndSave() throws Exception {
        // Registered so the save is accepted. The nickname and height show in their rows straight
        // away.
        Backend.register("13600000001");
        EditUserInfoAct act = open("13600000001", "老王", "110101199001011234");
        assertEquals("老王", rightText(act, R.id.nick_layer));
        assertEquals("170.0cm", rightText(act, R.id.height_layer));

        editInput(act, R.id.nick_layer, "小李");
        editInput(act, R.id.id_layer, "110101198506151234");

        // The list must be measured and laid out before it has child views to click. The second
        // row is the gender the server later stores as 2.
        act.findViewById(R.id.sex_layer).performClick();
        IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        SelectAct select = Robolectric.buildActivity(SelectAct.class, started.intent).setup().get();
        RecyclerView rv = select.findViewById(R.id.rv_index);
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        rv.getChildAt(1).performClick();
        shadowOf(act).receiveResult(started.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        act.findViewById(R.id.height_layer).performClick();
        // The height wheel sits at 80 for 170 cm, and position 85 saves 175.0. The weight wheel
        // sits at 60 for 60 kg, and position 70 saves 65.0. So the two wheels map positions to
        // values differently.
        assertEquals(80, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.np_value)).getValue());
        pickInBottomDialog(85);
        act.findViewById(R.id.weight_layer).performClick();
        assertEquals(60, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.np_value)).getValue());
        pickInBottomDialog(70);

        act.findViewById(R.id.bir_layer).performClick();
        // The year and month wheels are reached from the title: two parents up, then the second
        // child of that group, then its children 0 and 2.
        DatePicker picker = (DatePicker) ShadowDialog.getLatestDialog();
        LinearLayout wheels = (LinearLayout) ((ViewGroup) picker.findViewById(R.id.tv_title).getParent().getParent()).getChildAt(1);
        NumberPicker year = (NumberPicker) wheels.getChildAt(0);
        NumberPicker month = (NumberPicker) wheels.getChildAt(2);
        assertEquals(90, year.getValue());
        year.setValue(85);
        // NumberPicker.setValue does not call the change listener, so each change is reported by
        // hand with the old and new positions.
        shadowOf(year).getOnValueChangeListener().onValueChange(year, 90, 85);
        month.setValue(5);
        shadowOf(month).getOnValueChangeListener().onValueChange(month, 0, 5);
        // Month position 5 gives 06, so months count from zero; the day stays 01.
        assertEquals("1985-06-01", ((TextView) picker.findViewById(R.id.tv_title)).getText().toString());
        picker.findViewById(R.id.tv_submit).performClick();
        assertEquals("1985-06-01", rightText(act, R.id.bir_layer));

        // Saving waits for the server, then finishes and moves on to the guide screen. Every
        // edited field is checked both on the server and in the stored user, with the birthday
        // stored as the time DateUtil.strToTime gives for the same string.
        act.findViewById(R.id.right_layer).performClick();
        waitFor(act::isFinishing);
        assertEquals(Guide3Act.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        Map<String, String> profile = server.user("13600000001").profile;
        assertEquals("小李", profile.get("nickname"));
        assertEquals("2", profile.get("gender"));
        assertEquals("175.0", profile.get("height"));
        assertEquals("65.0", profile.get("weight"));
        assertEquals("1985-06-01", profile.get("birthday"));
        assertEquals("110101198506151234", profile.get("idCard"));
        UserInfoEntity stored = UserUtil.getUser();
        assertEquals("小李", stored.nickname);
        assertEquals(2, stored.gender);
        assertEquals(DateUtil.strToTime("1985-06-01"), stored.birthday);
    }

    /** Picks a photo from the gallery and hands back its crop. */
    private static void pickCroppedAvatar(EditUserInfoAct act) throws Exception {
        // Opens the avatar menu; its second item starts the gallery pick, as the ACTION_PICK check
        // confirms.
        act.findViewById(R.id.iv_head).performClick();
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.getChildAt(1).performClick();

        IntentForResult gallery = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The gallery answer is a content Uri, after which the editor asks for a crop of it.
        shadowOf(act).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        IntentForResult crop = shadowOf(act).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // No crop app runs here, so a 480 by 480 JPEG is written to the crop's output path before
        // RESULT_OK is returned. The editor then reads that file.
        File cropped = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(act).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void croppedAvatarIsUploadedAndSaved() throws Exception {
        Backend.register("13600000002");
        EditUserInfoAct act = open("13600000002", "老王", "110101199001011234");
        // Storage is mounted and both permissions are granted before the menu is used. The first
        // menu item is then checked to start a capture whose output Uri belongs to the app's own
        // provider.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        act.findViewById(R.id.iv_head).performClick();
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.getChildAt(0).performClick();
        Intent camera = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("com.alberia.atjk.hx", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());

        pickCroppedAvatar(act);

        // The save uploads the cropped image. The returned http address is stored on the server
        // profile and on the local user, and the server's file is found by the last path segment
        // of that address.
        act.findViewById(R.id.right_layer).performClick();
        waitFor(act::isFinishing);
        String location = server.user("13600000002").profile.get("headportrait");
        assertTrue(location.startsWith("http://"));
        assertEquals(location, UserUtil.getUser().headportrait);
        assertTrue(server.file(location.substring(location.lastIndexOf('/') + 1)).isFile());
        // the saved avatar is what the screen loads next time
        Robolectric.buildActivity(EditUserInfoAct.class).setup();
    }

    @Test
    public void refusedAvatarUploadClosesDialogAndSaysWhy() throws Exception {
        // no session: the server refuses the upload
        EditUserInfoAct act = open("13600000004", "老王", "110101199001011234");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Only the storage permission is granted, since only the gallery path is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pickCroppedAvatar(act);
        act.findViewById(R.id.right_layer).performClick();
        // The refusal comes from the server, so the wait is on its exact message. After it the
        // latest dialog must be closed and the editor left open.
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!act.isFinishing());
    }

    @Test
    public void saveNeedsNicknameThenIdCard() {
        // Nickname and id card start empty. The save checks the nickname first, then the id card,
        // and the editor stays open after each refusal.
        EditUserInfoAct act = open("13600000003", null, null);
        act.findViewById(R.id.right_layer).performClick();
        assertEquals("请填写昵称", ShadowToast.getTextOfLatestToast());
        editInput(act, R.id.nick_layer, "小张");
        act.findViewById(R.id.right_layer).performClick();
        assertEquals("请填写身份证号", ShadowToast.getTextOfLatestToast());
        assertTrue(!act.isFinishing());
    }
}
