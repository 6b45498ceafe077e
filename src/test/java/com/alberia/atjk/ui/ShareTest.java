/*
 * Tests the share list and the authorize screen against the backend. It covers loading the people
 * an account shares with, removing one by long press, adding one and seeing the list reload on
 * return, and showing the server's text when the list is refused. The list view is measured and
 * laid out on each read so its children match the adapter's current data.
 */
package com.alberia.atjk.ui;

import static com.alberia.atjk.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.atjk.Backend;
import com.alberia.atjk.R;
import com.alberia.atjk.request.HttpConstants;
import com.alberia.atjk.ui.me.AuthorizationAct;
import com.alberia.atjk.ui.me.MeShareAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    /**
     * Called again after every change, since the children exist only after layout.
     */
    private static ListView list(Activity act) {
        ListView lv = act.findViewById(R.id.lv_data);
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 800);
        return lv;
    }

    @Test
    public void longPressCancelsShareAndReloads() throws Exception {
        Backend.register("13700000001");
        Backend.register("13700000002");
        // Adds a share from the second account to the first, as the later check of the second
        // account's shares shows.
        Backend.post(HttpConstants.AUTHOR_ADD_URL, Collections.singletonMap("phone", "13700000001"));

        MeShareAct act = Robolectric.buildActivity(MeShareAct.class).setup().get();
        waitFor(() -> list(act).getCount() == 1);
        ListView lv = list(act);
        assertEquals("13700000001", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_phone)).getText().toString());

        // the list must hear of the removal even though the reload brings no entries
        final int[] changes = {0};
        lv.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // The long-click listener is called directly with the row's position and id; it opens a
        // confirm dialog.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, lv.getAdapter().getItemId(0));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Three things are awaited in turn: the server dropping the share, the confirmation toast,
        // and the loading view hiding after the reload.
        waitFor(() -> server.user("13700000002").shares.isEmpty());
        waitFor(() -> "已取消授权".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> act.findViewById(R.id.loadingPager).getVisibility() != android.view.View.VISIBLE);
        // The observer shows that the adapter announced the change even though the reload came
        // back empty.
        assertTrue(changes[0] > 0);
        assertEquals(0, list(act).getChildCount());
    }

    @Test
    public void authorizeAPersonAndSeeThemOnReturn() throws Exception {
        Backend.register("13700000003");
        Backend.register("13700000004");
        MeShareAct share = Robolectric.buildActivity(MeShareAct.class).setup().get();
        // The empty list must finish loading before the add button is used.
        waitFor(() -> share.findViewById(R.id.loadingPager).getVisibility() != android.view.View.VISIBLE);

        share.findViewById(R.id.right_layer).performClick();
        ShadowActivity.IntentForResult started = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(AuthorizationAct.class.getName(), started.intent.getComponent().getClassName());

        AuthorizationAct act = Robolectric.buildActivity(AuthorizationAct.class, started.intent).setup().get();
        // An empty phone is refused locally with a toast.
        act.findViewById(R.id.tv_confirm).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        ((EditText) act.findViewById(R.id.et_phone)).setText("13700000003");
        act.findViewById(R.id.tv_confirm).performClick();
        // Authorizing finishes the screen with a result intent. That intent is handed back by hand
        // so the list reloads and shows the new person.
        waitFor(act::isFinishing);
        Intent data = shadowOf(act).getResultIntent();
        assertTrue(data != null);

        shadowOf(share).receiveResult(started.intent, shadowOf(act).getResultCode(), data);
        waitFor(() -> list(share).getCount() == 1);
        assertEquals("13700000003", ((TextView) list(share).getChildAt(0).findViewById(R.id.tv_phone)).getText().toString());
    }

    @Test
    public void failedListShowsServerText() {
        // no session: the server refuses the list
        Robolectric.buildActivity(MeShareAct.class).setup();
        // Nothing is registered, so the server refuses the list and its message is shown as a
        // toast.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }
}
