/*
 * Checks the choice-list screen. The type extra picks the option set, the select extra marks the
 * current option, and a click returns the chosen entity and closes the screen.
 */
package com.alberia.atjk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckedTextView;

import com.alberia.atjk.R;
import com.alberia.atjk.entity.SelectEntity;
import com.alberia.atjk.ui.login.SelectAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SelectActTest {

    /**
     * The RecyclerView is measured and laid out by hand so it creates the row views the tests
     * read.
     */
    private SelectAct open(int type, String select) {
        Intent intent = new Intent().putExtra("title", "t").putExtra("type", type).putExtra("select", select);
        SelectAct act = Robolectric.buildActivity(SelectAct.class, intent).setup().get();
        RecyclerView rv = act.findViewById(R.id.rv_index);
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        return act;
    }

    @Test
    public void sexShowsCurrentAndReturnsClickedEntity() {
        // A select value of 2 checks the second of the two rows.
        SelectAct act = open(SelectAct.TYPE_SEX, "2");
        RecyclerView rv = act.findViewById(R.id.rv_index);
        assertEquals(2, rv.getChildCount());
        assertFalse(((CheckedTextView) rv.getChildAt(0)).isChecked());
        assertTrue(((CheckedTextView) rv.getChildAt(1)).isChecked());

        rv.getChildAt(0).performClick();
        ShadowActivity shadow = shadowOf(act);
        // A click returns result code 1 with the clicked option as a parcelable SelectEntity.
        assertEquals(1, shadow.getResultCode());
        SelectEntity entity = shadow.getResultIntent().getParcelableExtra("entity");
        assertEquals("男", entity.name);
        assertEquals("1", entity.value);
        assertTrue(act.isFinishing());
    }

    @Test
    public void bloodTypeListsFourAndUnknownTypeNone() {
        // The blood type list has four options; AB is the fourth, and it is checked.
        RecyclerView rv = open(SelectAct.TYPE_BLOOD, "AB").findViewById(R.id.rv_index);
        assertEquals(4, rv.getAdapter().getItemCount());
        assertTrue(((CheckedTextView) rv.getChildAt(3)).isChecked());
        // An unknown type with no selection gives an empty list.
        assertEquals(0, ((RecyclerView) open(-1, null).findViewById(R.id.rv_index)).getAdapter().getItemCount());
    }
}
