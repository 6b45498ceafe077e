/*
 * Drives the sign-up, password-reset, sign-in, account-deletion and input-check flows of the login
 * screens under Robolectric, against a backend server started fresh before each test. Helpers
 * build each screen, type into its fields, click its buttons and read the toast it shows. The
 * server is queried for the code it sent and for the account it stored. Toasts are reset before
 * every action so the latest one belongs to that action, and waits are used wherever the screen's
 * answer comes back from the server.
 */
package com.alberia.atjk.ui;

import static com.alberia.atjk.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alberia.atjk.Backend;
import com.alberia.atjk.R;
import com.alberia.atjk.entity.UserInfoEntity;
import com.alberia.atjk.ui.login.AccountLoginAct;
import com.alberia.atjk.ui.login.EditUserInfoAct;
import com.alberia.atjk.ui.login.RegisterAct;
import com.alberia.atjk.ui.login.ResetPwdAct;
import com.alberia.atjk.ui.me.LogoutAct;
import com.alberia.atjk.util.UserUtil;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Replaced before every test, so each test sees only the accounts it registers itself; each
     * test also uses its own phone number.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    /** Opens the screen the launcher's entry starts. */
    private <T extends Activity> T openFromLauncher(int entry, Class<T> type) {
        // Goes through the real launcher click rather than building the target directly. It then
        // asserts that the started intent names the expected class, and builds the target from
        // that same intent so any extras it carries reach the screen.
        AccountLoginAct login = Robolectric.buildActivity(AccountLoginAct.class).setup().get();
        login.findViewById(entry).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The id must name an EditText; any other view type fails the cast.
     */
    private static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    /** Asks for a code and waits for the server's answer. */
    private String requestCode(Activity act, String phone) {
        // Cleared first so the wait below only ends on the toast this click causes, not on one
        // left from an earlier step.
        ShadowToast.reset();
        act.findViewById(R.id.tv_verify).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        // The code button stays disabled after a send, and the helper checks this on every
        // request.
        assertFalse(act.findViewById(R.id.tv_verify).isEnabled());
        // The test never guesses the code; it reads the one the server recorded for this phone.
        return server.lastCode(phone);
    }

    /**
     * The same submit id serves the register, reset and delete screens. The toast is read at once,
     * so it holds the local check's message when one fails; callers wait themselves for answers
     * from the server.
     */
    private static String submit(Activity act) {
        ShadowToast.reset();
        act.findViewById(R.id.tv_register).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Signs in on the launcher; gives the screen and, when it stays open, the toast it shows. */
    private static Pair<Activity, String> signIn(String phone, String pwd) {
        // A new login screen on each call, so earlier attempts leave no typed text behind.
        AccountLoginAct login = Robolectric.buildActivity(AccountLoginAct.class).setup().get();
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_pwd, pwd);
        ShadowToast.reset();
        login.findViewById(R.id.tv_login).performClick();
        // Ends on either outcome: the screen finishing means success, a toast means refusal. On
        // success the second value can be null if no toast was shown.
        waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return Pair.create(login, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerNewPhone() {
        RegisterAct act = openFromLauncher(R.id.tv_to_register, RegisterAct.class);
        type(act, R.id.et_phone, "13900000001");
        String code = requestCode(act, "13900000001");
        type(act, R.id.et_verify, code);
        type(act, R.id.et_pwd, "secret1");
        submit(act);
        // Registration is answered by the server, so the finish is awaited before the toast is
        // checked. The stored password is then checked and matches the typed text.
        waitFor(act::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals("secret1", server.user("13900000001").password());
    }

    @Test
    public void resetPasswordThenSignIn() throws Exception {
        // The account must exist on the server before a reset can be requested.
        Backend.register("13900000002");
        ResetPwdAct act = openFromLauncher(R.id.tv_to_reset, ResetPwdAct.class);
        type(act, R.id.et_phone, "13900000002");
        type(act, R.id.et_verify, requestCode(act, "13900000002"));
        type(act, R.id.et_pwd, "newpass2");
        submit(act);
        waitFor(act::isFinishing);
        assertEquals("密码已重置", ShadowToast.getTextOfLatestToast());
        assertEquals("newpass2", server.user("13900000002").password());

        // Sign-in checks run in order: missing phone, missing password, then the server's refusal
        // of the old password. None of them stores a user.
        assertEquals("请输入手机号", signIn("", "newpass2").second);
        assertEquals("请输入密码", signIn("13900000002", "").second);
        assertEquals("手机号或密码错误", signIn("13900000002", "secret1").second);
        assertNull(UserUtil.getUser());

        // The server-side profile is edited directly so the next sign-in loads it. A birthday
        // exactly 30 years back gives age 30, and 57.8 kg at 1.70 m gives 57.8 / 2.89 = 20.0 BMI.
        Map<String, String> profile = server.user("13900000002").profile;
        profile.put("birthday", LocalDate.now().minusYears(30).toString());
        profile.put("height", "170.0");
        profile.put("weight", "57.8");
        Activity login = signIn("13900000002", "newpass2").first;
        assertTrue(login.isFinishing());
        // A successful sign-in closes the login screen and opens the profile editor.
        assertEquals(EditUserInfoAct.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        UserInfoEntity user = UserUtil.getUser();
        assertEquals(30, user.age);
        assertEquals(20.0f, user.bmi, 0.01f);
        // The logout screen reads the stored user, so it shows the phone that just signed in.
        LogoutAct logout = Robolectric.buildActivity(LogoutAct.class).setup().get();
        assertEquals("当前账号：13900000002", ((TextView) logout.findViewById(R.id.tv_phone)).getText().toString());
    }

    @Test
    public void deleteAccount() throws Exception {
        Backend.register("13900000003");
        // Signing in first gives the logout screen a stored user to show and the deletion a
        // session.
        signIn("13900000003", "secret1");
        LogoutAct act = Robolectric.buildActivity(LogoutAct.class).setup().get();
        assertEquals("当前账号：13900000003", ((TextView) act.findViewById(R.id.tv_phone)).getText().toString());
        type(act, R.id.et_verify, requestCode(act, "13900000003"));
        submit(act);
        waitFor(act::isFinishing);

        // After deletion the login screen is opened with NEW_TASK and CLEAR_TASK, so no screen of
        // the deleted session stays on the back stack.
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(AccountLoginAct.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        // Deletion clears all three places the account lived: the stored user, the saved cookies
        // and the server record.
        assertNull(UserUtil.getUser());
        assertTrue(new SharedPrefsCookiePersistor(RuntimeEnvironment.getApplication()).loadAll().isEmpty());
        assertNull(server.user("13900000003"));
    }

    @Test
    public void registerChecksInputsInOrderAndShowsServerRefusal() {
        // Built directly rather than from the launcher, since only the local checks and one server
        // refusal are tested.
        RegisterAct act = Robolectric.buildActivity(RegisterAct.class).setup().get();
        // Each submit shows the first failing check, so filling one field at a time walks through
        // the checks in order.
        assertEquals("请输入手机号", submit(act));
        type(act, R.id.et_phone, "13900000004");
        // The clear icon appears as soon as the phone field has text.
        assertEquals(View.VISIBLE, act.findViewById(R.id.iv_quxiao).getVisibility());
        assertEquals("请输入密码", submit(act));
        // This value is seven characters with its spaces but five without, and it is still
        // refused, so the length rule applies to the trimmed password. The 21-character value
        // below fails the upper bound of 20.
        type(act, R.id.et_pwd, " 12345 ");
        assertEquals("密码长度为6-20位", submit(act));
        type(act, R.id.et_pwd, "123456789012345678901");
        assertEquals("密码长度为6-20位", submit(act));
        type(act, R.id.et_pwd, "123456");
        assertEquals("请输入验证码", submit(act));

        // The eye icon switches the password field to plain text.
        act.findViewById(R.id.iv_yan).performClick();
        assertTrue(((EditText) act.findViewById(R.id.et_pwd)).getTransformationMethod() instanceof HideReturnsTransformationMethod);

        String code = requestCode(act, "13900000004");
        // Picks a six-digit code that is sure to differ from the real one, so the server must
        // refuse it.
        type(act, R.id.et_verify, code.equals("000000") ? "111111" : "000000");
        submit(act);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // A refused code keeps the screen open and creates no account.
        assertFalse(act.isFinishing());
        assertNull(server.user("13900000004"));

        // The clear icon empties the phone field and then hides itself.
        act.findViewById(R.id.iv_quxiao).performClick();
        assertEquals("", ((EditText) act.findViewById(R.id.et_phone)).getText().toString());
        assertEquals(View.GONE, act.findViewById(R.id.iv_quxiao).getVisibility());
    }
}
