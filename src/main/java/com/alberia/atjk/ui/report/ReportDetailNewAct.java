/*
 * Shows a workout report in text views filled from a SportEntity. When an "entity" extra is
 * present it is shown at once. Otherwise, given an "ecgFile" path, a SportManager parses that
 * file, with the report id and start time taken from the Intent, and the screen waits for the
 * result to come back through loadSportData. With neither extra, the views keep their layout text.
 */
package com.alberia.atjk.ui.report;

import android.os.Bundle;
import android.widget.TextView;

import com.alberia.atjk.R;
import com.alberia.atjk.entity.SportEntity;
import com.alberia.atjk.ui.base.BaseAct;
import com.alberia.atjk.util.SportManager;

/**
 * 运动报告。带 "entity" 时直接显示；带离线心电文件（"ecgFile"、"startTime"、"reportId"）时先解析文件，
 * 结果由 SportManager 经 loadSportData 送回并更新到服务器。
 */
public class ReportDetailNewAct extends BaseAct {

    private SportManager sportManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_report_detail);
        SportEntity entity = getIntent().getParcelableExtra("entity");
        String ecgFile = getIntent().getStringExtra("ecgFile");
        // "entity" wins when both extras are present.
        if (entity != null) {
            loadSportData(entity);
        } else if (ecgFile != null) {
            sportManager = new SportManager(this, null);
            // Defaults to 0 when the Intent has no reportId.
            sportManager.setOfflineReportId(getIntent().getIntExtra("reportId", 0));
            // Falls back to the current time when no startTime was passed.
            sportManager.parseOfflineFile(ecgFile, getIntent().getLongExtra("startTime", System.currentTimeMillis()));
        }
    }

    /**
     * Public so the parsing side can deliver its result; each format string gets one value.
     */
    public void loadSportData(SportEntity entity) {
        show(R.id.tv_time, R.string.report_time, entity.time);
        show(R.id.tv_steps, R.string.report_steps, entity.steps);
        show(R.id.tv_distance, R.string.report_distance, entity.distance);
        show(R.id.tv_calorie, R.string.report_calorie, entity.calorie);
        show(R.id.tv_ahr, R.string.report_ahr, entity.ahr);
        show(R.id.tv_maxhr, R.string.report_maxhr, entity.maxhr);
        show(R.id.tv_minhr, R.string.report_minhr, entity.minhr);
        show(R.id.tv_fatigue, R.string.report_fatigue, entity.fatigueIndex);
        show(R.id.tv_arhythmia, R.string.report_arhythmia, entity.arhythmiaTimes);
        show(R.id.tv_score, R.string.report_score, entity.xlm);
    }

    /**
     * The value is boxed, so each format string must fit the field's type: %d for the int fields,
     * and a float pattern for distance and calorie, or getString throws.
     */
    private void show(int viewId, int format, Object value) {
        ((TextView) findViewById(viewId)).setText(getString(format, value));
    }
}
