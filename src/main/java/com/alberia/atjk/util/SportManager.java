/*
 * Records one exercise session from sensor samples and location fixes, turns them into summary
 * metrics and scores, and sends them to the server. startRecord clears the session state, starts
 * location updates, starts the one-second handler loop and begins device recording. Each
 * calculationSport sample then adds to the per-metric lists and posts the heart rate with a
 * warning flag, while the loop updates the minute label, writes a cache snapshot every 180 ticks
 * and posts new fixes every 300. stopRecord computes averages, heart-rate zones, fatigue and
 * scores and opens the report screen; uploadCache rebuilds a session from a snapshot and uploads
 * it. parseOfflineFile hands a file to EcgParseManager, whose finish callback converts the
 * samples, updates an existing server record and feeds the report activity.
 */
package com.alberia.atjk.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.alberia.atjk.R;
import com.alberia.atjk.constants.Constants;
import com.alberia.atjk.entity.ArhythmiaEntity;
import com.alberia.atjk.entity.ParcelableDoubleList;
import com.alberia.atjk.entity.RealCacheEntity;
import com.alberia.atjk.entity.SportEntity;
import com.alberia.atjk.entity.UserInfoEntity;
import com.alberia.atjk.request.HttpConstants;
import com.alberia.atjk.request.OkHttpManager;
import com.alberia.atjk.ui.report.ReportDetailNewAct;
import com.asmu.amsu_lib_ble2.BleServiceProxy;
import com.asmu.amsu_lib_ble2.constants.StatusConstants;
import com.asmu.amsu_lib_ble2.entity.SynthesizeEntity;
import com.asmu.amsu_lib_ble2.util.LogUtil;
import com.asmu.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * One instance drives one live session at a time. Its fields hold both the raw samples and the
 * derived values that the report, the cache snapshot and the request maps read, so each method
 * that computes a field must run before the method that reads it.
 */
public class SportManager {
    private final String TAG = "SportManager";
    private TextView tvTime;
    private Activity context;

    private UserInfoEntity userInfoEntity;

    /**
     * Set by getUserInfo to 220 minus the profile age. The zone bounds in calXiaolv are fractions
     * of it, so it must be loaded before calXiaolv runs.
     */
    private int MHR = 0; //最大心率
    private int offlineReportId; //离线报告ID


    private float distance; //距离
    private int time; //运动时长
    private int warmFastIndex,warmSlowIndex;  // 心率过快/过慢的连续计数
    /**
     * A value of 0 means no positive heart-rate sample has been seen yet. calHRData and
     * parseOfflineResult use that 0 as the signal to seed both extremes from the first positive
     * sample.
     */
    private int maxhr = 0, minhr = 0;
    private long maxhrTime, minhrTime; //最大、最小心率时间
    private int fatigueIndex; //疲劳指数
    private int steps; //步数
    private String fatBurningEfficiency; //脂肪燃烧效率
    private String activityIntensity; //活动强度分布
    private int respiratoryRateAvg; //平均呼吸率
    private int shellTemperatureAvg;//平均壳温
    private int arhythmiaTimes; //心律不齐总次数
    private int xlm; //综合评分
    private String ecgFileName = ""; // 心电文件名称
    private String localECPath = ""; // 本地心电文件路径
    private String hr; //心率数据

    private int ahr; //平均心率
    private String sdnn;
    private String pnn50;
    private String rmssd;
    private String arhythmia; // 心律不齐详情
    private String respiratoryRate; // 呼吸率实时
    private String shellTemperature; //壳温

    private long offlineStartTime;//离线报告开始时间
    private String calorie; // 活动总消耗 卡路里

    private String sportdateFormat; //日期
    private long timestamp; // 运动开始时间
    private String latitudeLongitude; //位置信息

    /**
     * Per-sample series that grow by one entry for each accepted SynthesizeEntity. Entry i of
     * hrList is taken to lie i*4 seconds after the start when the min/max times are derived.
     */
    private ArrayList<Integer> hrList = new ArrayList<>();
    private ArrayList<Integer> sdnnList = new ArrayList<>();
    private ArrayList<Integer> pnn50List = new ArrayList<>();
    private ArrayList<Integer> rmssdList = new ArrayList<>();
    private ArrayList<Integer> breatheList = new ArrayList<>();
    private ArrayList<Integer> tempList = new ArrayList<>();

    /**
     * Static, so a single recording flag is shared by every SportManager instance.
     * calculationSport and the handler loop both do nothing while it is false.
     */
    private static boolean isStartRecord = false;

    private int ecgScore = 0; // 心电评分
    private int pilaoScore = 0; // 疲劳评分
    private int sportSocre = 0; // 运动评分
    private int bmiScore = 0; // bmi评分
    private String remark = ""; // 运动备注
    private float height; //身高
    private float weight; //体重
    private float bfr; // 体脂率
    private float userBMI = 0; // BMI
    private double stride;
    private String bloodType; // 血型
    private String chronicIllnessHistory; // 慢性病史
    private String otherMedicalHistory; // 其他病史
    private String medicationHistory; // 用药史
    private String allergicHistory; // 过敏史
    private String menstrualCycle; // 月经周期
    private String fbg; // 空腹血糖
    private String bp; // 血压


    private AMapLocationClient locationClient;//定位对象
    private Gson gson = new Gson();
    /**
     * Every fix of the current session. It is cleared only by startRecord and is turned into the
     * latitudeLongitude JSON at stop.
     */
    private List<LatLng> mLatLngList = new ArrayList<>();
    /**
     * Holds fixes not yet accepted by doRequestUploadMap. It is emptied only after a successful
     * upload, so fixes from a failed window carry over into the next one.
     */
    private List<LatLng> tempmLatLngList = new ArrayList<>();//坐标列表

    /**
     * Creates the location client and the ECG parser at once, so the activity passed in must be
     * usable here. Of the parser callbacks only parseOfflineFinish acts. When the hosting activity
     * is ReportDetailNewAct it runs parseOfflineResult and loads the result; otherwise
     * parseOfflineResult is never called and no update request is sent.
     */
    public SportManager(Activity context, TextView tvTime){
        this.tvTime = tvTime;
        this.context = context;
        initLocation();
        ecgParseManager = new EcgParseManager(context, new EcgParseManager.ParseCallback() {
            @Override
            public void ecgReadFile() {

            }

            @Override
            public void readEcgComplete(int sportLength) {

            }

            @Override
            public void parseOfflineFinish(List<SynthesizeEntity> synthesizeEntity) {
                if(context != null && context instanceof ReportDetailNewAct){
                    ((ReportDetailNewAct) context).loadSportData(parseOfflineResult(synthesizeEntity));
                }
            }
        });
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Id of the existing server record that doRequestUpdate overwrites after an offline parse. Set
     * it before parseOfflineFile.
     */
    public void setOfflineReportId(int offlineReportId){
        this.offlineReportId = offlineReportId;
    }

    /**
     * 解析离线心电文件
     * @param ecgFile
     * @param startTime
     */
    public void parseOfflineFile(String ecgFile, long startTime){
        // Kept in a field because parseOfflineResult, run from the parser callback, dates the
        // min/max samples and the returned entity from it.
        offlineStartTime = startTime;
        ecgParseManager.parseEcgOfflineData(ecgFile);
    }


    private EcgParseManager ecgParseManager;

    /**
     * 开始运动
     */
    public long startRecord() {
        // The stride that turns each sample's steps into distance comes from the profile.
        getUserInfo();

        // Only the full route is cleared here, at start; stopRecord leaves mLatLngList as it is
        // after serializing it.
        mLatLngList.clear();
        locationClient.startLocation();//启动定位
        // Lists and counters are emptied before the flag is raised, so the first sample accepted
        // by calculationSport starts a fresh series.
        clearData();
        isStartRecord = true;
        if (handler != null) {
            // Starts the tick loop. Each tick reschedules the next one for as long as recording
            // continues.
            handler.sendEmptyMessage(1);
        }
        if (tvTime != null) {
            tvTime.setText(String.format(context.getString(R.string.index_has_time), "0"));
        }
        // The device-side recording name is kept so updateCache can store it; uploadCache later
        // treats it as the local ECG file path.
        ecgFileName = BleServiceProxy.getInstance().startRecording();
        // Session start. Every heart-rate and map post sends it as startTime, and the min/max
        // times are offsets from it.
        timestamp = System.currentTimeMillis();
        sportdateFormat = DateUtil.timeToStr(timestamp);

        return timestamp;
    }



    /**
     * 停止运动
     */
    public void stopRecord() {
        try {

            getUserInfo();

            locationClient.stopLocation();//停止定位
            // Only a two-element result is acted on below, and only its first entry, the local ECG
            // path, is used.
            String[] ecfile = BleServiceProxy.getInstance().stopRecording();
            isStartRecord = false;
            // Removing the pending tick ends the loop now, instead of leaving it to stop on its
            // next flag check.
            if (handler != null && handler.hasMessages(1)) {
                handler.removeMessages(1);
            }

            // A session without fixes reports no route, not the previous session's.
            latitudeLongitude = null;
            if (mLatLngList != null && mLatLngList.size() > 0) {
                List<ParcelableDoubleList> parcelableDoubleLists = getLatitude_longitudeString(mLatLngList);
                if (parcelableDoubleLists != null && !parcelableDoubleLists.isEmpty()) {
                    latitudeLongitude = gson.toJson(parcelableDoubleLists);
                }
            }
            // For example, 5000 steps at weight 60 give 0.026*5000*60/50 = 156, stored as a
            // formatted string.
            calorie = DateUtil.getUnitsNum((float) ((0.026) * steps * weight/50));
            // Needs MHR from getUserInfo above. It sets fatBurningEfficiency, activityIntensity
            // and sportSocre.
            calXiaolv(hrList);
            ahr = DataUtil.getAVG(hrList);

            hr = gson.toJson(hrList);
            // Duration is recomputed at four seconds per heart-rate sample, replacing the
            // per-second tick count; 450 samples give 1800.
            time = hrList.size() * 4;

            if (rmssdList != null && rmssdList.size() > 0) {
                int avg = DataUtil.getAVG(rmssdList);
                if (avg > 0) {
                    // For example, an average RMSSD of 30 gives 20 + 10*ln 30 ≈ 54.0, stored as
                    // 54. An average of 0 leaves the previous value.
                    fatigueIndex = (int) (20 + 10 * Math.log(avg));
                }
            }

            // The temperature and breathing values are replaced only when samples exist; with none
            // they keep whatever they held before.
            if (tempList != null && tempList.size() > 0) {
                shellTemperatureAvg = DataUtil.getAVG(tempList);
                shellTemperature = gson.toJson(tempList);
            }
            if (breatheList != null && breatheList.size() > 0) {
                respiratoryRateAvg = DataUtil.getAVG(breatheList);
                respiratoryRate = gson.toJson(breatheList);
            }
            sdnn = gson.toJson(sdnnList);
            pnn50 = gson.toJson(pnn50List);
            rmssd = gson.toJson(rmssdList);
            // calPilao and calBMIScore must run before parseLocalEcgFileComplete, which weighs
            // pilaoScore and bmiScore into xlm.
            calPilao(rmssdList);

            calBMIScore(userBMI);
            // Only a two-element result opens the report screen; any other length ends the stop
            // with metrics computed but nothing shown. Exceptions anywhere in this method are
            // printed and swallowed, so a stop that fails partway leaves some fields updated and
            // others not.
            if (ecfile.length == 2) {
                localECPath = ecfile[0];
                parseLocalEcgFileComplete(localECPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a snapshot of the session in progress to shared preferences under REAL_CACHE_KEY,
     * which uploadCache can later rebuild and send. The lists are serialized immediately, so the
     * snapshot holds their contents as they are now.
     */
    private void updateCache() {
        RealCacheEntity cacheEntity = new RealCacheEntity();
        cacheEntity.time = time;
        cacheEntity.timestamp = timestamp;
        cacheEntity.distance = distance;
        cacheEntity.steps = steps;
        cacheEntity.hrList = hrList;
        cacheEntity.sdnnList = sdnnList;
        cacheEntity.pnn50List = pnn50List;
        cacheEntity.rmssdList = rmssdList;
        cacheEntity.breatheList = breatheList;
        cacheEntity.tempList = tempList;
        cacheEntity.userBMI = userBMI;
        cacheEntity.ecgFileName = ecgFileName;
        // Min and max are refreshed from hrList before they are copied, because nothing else
        // updates them while recording.
        calHRData(timestamp);
        cacheEntity.minhr = minhr;
        cacheEntity.minhrTime = minhrTime;
        cacheEntity.maxhr = maxhr;
        cacheEntity.maxhrTime = maxhrTime;
        String cache = gson.toJson(cacheEntity);
        SharedPreferencesUtil.putStringValueFromSP(Constants.REAL_CACHE_KEY, cache);

    }


    /**
     * Rebuilds a session from a snapshot string and sends it. It recomputes the same derived
     * values as stopRecord from the cached lists, re-parses the local ECG file if it still exists,
     * then uploads that file or, when there is no path, posts the record with an empty ECG link. A
     * snapshot that fails to parse, or any exception on the way, erases the cache entry so it is
     * not retried.
     */
    public void uploadCache(String cacheStr) {
        try {
            RealCacheEntity cacheEntity = gson.fromJson(cacheStr, new TypeToken<RealCacheEntity>() {
            }.getType());
            if (cacheEntity != null) {
                // Loads the current profile for weight, MHR and stride; the userBMI it sets is
                // replaced by the cached value further down.
                getUserInfo();
                timestamp = cacheEntity.timestamp;
                minhr = cacheEntity.minhr;
                minhrTime = cacheEntity.minhrTime;
                maxhr = cacheEntity.maxhr;
                maxhrTime = cacheEntity.maxhrTime;
                steps = cacheEntity.steps;
                distance = cacheEntity.distance;
                // Weight comes from the current profile, not from the snapshot, so a profile
                // changed since caching changes the recomputed calorie.
                calorie = DateUtil.getUnitsNum((float) ((0.026) * steps * weight / 50));
                if (cacheEntity.hrList != null) {
                    // Duration again counts four seconds per cached sample rather than using the
                    // cached tick count.
                    time = cacheEntity.hrList.size() * 4;
                    hrList.clear();
                    hrList.addAll(cacheEntity.hrList); //心率
                    calXiaolv(hrList);
                    ahr = DataUtil.getAVG(hrList);
                    hr = gson.toJson(hrList);
                }
                if (cacheEntity.rmssdList != null) {
                    rmssdList.clear();
                    rmssdList.addAll(cacheEntity.rmssdList);
                    int avg = DataUtil.getAVG(rmssdList);
                    if (avg > 0) {
                        fatigueIndex = (int) (20 + 10 * Math.log(avg));
                    }
                }
                if (cacheEntity.tempList != null) {
                    tempList.clear();
                    tempList.addAll(cacheEntity.tempList);
                    shellTemperatureAvg = DataUtil.getAVG(tempList);
                    shellTemperature = gson.toJson(tempList);
                }
                if (cacheEntity.breatheList != null) {
                    breatheList.clear();
                    breatheList.addAll(cacheEntity.breatheList);
                    respiratoryRateAvg = DataUtil.getAVG(breatheList);
                    respiratoryRate = gson.toJson(breatheList);
                }
                if (cacheEntity.sdnnList != null) {
                    sdnnList.clear();
                    sdnnList.addAll(cacheEntity.sdnnList);
                }
                if (cacheEntity.pnn50List != null) {
                    pnn50List.clear();
                    pnn50List.addAll(cacheEntity.pnn50List);
                }
                sdnn = gson.toJson(sdnnList);
                pnn50 = gson.toJson(pnn50List);
                rmssd = gson.toJson(rmssdList);
                calPilao(rmssdList);
                userBMI = cacheEntity.userBMI;
                calBMIScore(userBMI);

                // The snapshot's ECG file name is used directly as the local file path for both
                // parsing and upload.
                localECPath = cacheEntity.ecgFileName;

                ArhythmiaEntity arhythmiaEntity = null;
                if (!TextUtils.isEmpty(localECPath)) {
                    File file = new File(localECPath);
                    if (file.exists()) {
                        arhythmiaEntity = ecgParseManager.parseRealEcgFile(file,false);
                    }
                }
                if (arhythmiaEntity != null) {
                    arhythmiaTimes = arhythmiaEntity.getTotal();
                    // The ECG score drops one point per arrhythmia event and is floored at zero:
                    // 12 events give 88, and 150 events give 0.
                    if (arhythmiaTimes > 100) {
                        ecgScore = 0;
                    } else {
                        ecgScore = 100 - arhythmiaTimes;
                    }
                    arhythmia = gson.toJson(arhythmiaEntity);
                }
                // Same weighted score as the live path, truncated by the int cast.
                xlm = (int) (ecgScore * 0.4 + pilaoScore * 0.3 + sportSocre * 0.2 + bmiScore * 0.1);





                // The route is not part of the snapshot, so the record carries whatever
                // latitudeLongitude this instance currently holds.
                if (!TextUtils.isEmpty(localECPath)) {
                    doRequestUpload(localECPath);
                } else {
                    doRequestAddSport("");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            SharedPreferencesUtil.putStringValueFromSP(Constants.REAL_CACHE_KEY, "");
        }
    }

    /**
     * 本地心电文件解析完成
     */
    private void parseLocalEcgFileComplete(String localECPath) {
        // Scores the arrhythmia result, builds a SportEntity from every computed field and opens
        // ReportDetailNewAct with it; nothing is uploaded here. If the file is missing or parsing
        // returns null, arhythmiaTimes, ecgScore and arhythmia keep their previous values.
        ArhythmiaEntity arhythmiaEntity = null;
        if (!TextUtils.isEmpty(localECPath)) {
            File file = new File(localECPath);
            if (file.exists()) {
                arhythmiaEntity = ecgParseManager.parseRealEcgFile(file,false);
            }
        }
        if (arhythmiaEntity != null) {
            arhythmiaTimes = arhythmiaEntity.getTotal();
            if (arhythmiaTimes > 100) {
                ecgScore = 0;
            } else {
                ecgScore = 100 - arhythmiaTimes;
            }
            arhythmia = gson.toJson(arhythmiaEntity);
        }
        // Weights are 0.4, 0.3, 0.2 and 0.1. For example, ECG 88, fatigue 40, sport 100 and BMI 72
        // give 35.2 + 12 + 20 + 7.2 = 74.4, which the cast truncates to 74.
        xlm = (int) (ecgScore * 0.4 + pilaoScore * 0.3 + sportSocre * 0.2 + bmiScore * 0.1);

        SportEntity sportEntity = new SportEntity();
        sportEntity.time = time;
        sportEntity.timestamp = timestamp;
        sportEntity.distance = distance;
        try {
            // calorie and fatBurningEfficiency are formatted strings; if one fails to parse, 0 is
            // recorded instead of aborting the report.
            sportEntity.calorie = Float.parseFloat(calorie);
        } catch (Exception e) {
            sportEntity.calorie = 0;
        }
        sportEntity.fatigueIndex = fatigueIndex;
        sportEntity.steps = steps;
        try {
            sportEntity.fatBurningEfficiency = Float.parseFloat(fatBurningEfficiency);
        } catch (Exception e) {
            sportEntity.fatBurningEfficiency = 0;
        }
        sportEntity.activityIntensity = activityIntensity;
        sportEntity.respiratoryRateAvg = respiratoryRateAvg;
        sportEntity.arhythmiaTimes = arhythmiaTimes;
        sportEntity.xlm = xlm;
        sportEntity.shellTemperatureAvg = shellTemperatureAvg;
        sportEntity.shellTemperature = shellTemperature;
        sportEntity.respiratoryRate = respiratoryRate;
        sportEntity.hr = hr;
        sportEntity.ahr = ahr;
        sportEntity.sdnn = sdnn;
        sportEntity.pnn50 = pnn50;
        sportEntity.rmssd = rmssd;
        sportEntity.arhythmia = arhythmia;
        sportEntity.latitudeLongitude = latitudeLongitude;
        sportEntity.ec = localECPath;
        // Min and max are dated from timestamp, so it must already hold this session's start.
        calHRData(timestamp);
        sportEntity.maxhr = maxhr;
        sportEntity.minhr = minhr;
        sportEntity.maxhrTime = maxhrTime;
        sportEntity.minhrTime = minhrTime;


        Intent intent = new Intent(context, ReportDetailNewAct.class);
        // These extras tell the report screen this is a locally produced, already analysed live
        // record. The entity itself travels inside the intent.
        intent.putExtra("off_line", 0);
        intent.putExtra("is_analyze", 1);
        intent.putExtra("entity", sportEntity);
        intent.putExtra("local", "yes");
        context.startActivity(intent);
        // The lists are emptied only after their JSON has been copied into the entity, so the
        // report keeps its data.
        clearData();
    }

    /**
     * Resets only the raw accumulators and the min/max values. Averages, scores and JSON strings
     * keep their old values until the next stop, restore or parse overwrites them.
     */
    private void clearData() {
        time = 0;
        distance = 0;
        hrList.clear();
        sdnnList.clear();
        rmssdList.clear();
        pnn50List.clear();
        breatheList.clear();
        tempList.clear();
        steps = 0;
        maxhr = 0;
        maxhrTime = 0;
        minhr = 0;
        minhrTime = 0;
        warmFastIndex =warmSlowIndex = 0;
    }

    /**
     * 计算运动数据
     */
    public void calculationSport(SynthesizeEntity synthesizeEntity) {
        // Each accepted sample adds one entry to each of the six lists, so they stay the same
        // length. Distance grows by steps times stride: 30 steps at a stride of 0.85 add 25.5.
        // Samples that arrive while not recording are dropped.
        if (isStartRecord && synthesizeEntity != null) {
            sdnnList.add(synthesizeEntity.sdnn);
            rmssdList.add(synthesizeEntity.rmssd);
            pnn50List.add(synthesizeEntity.pnn50);
            breatheList.add(synthesizeEntity.breathe);
            tempList.add(synthesizeEntity.temp);
            distance = (float) (distance + synthesizeEntity.step * stride);
            steps = steps + synthesizeEntity.step;
            hrList.add(synthesizeEntity.hr);
            // Each sample also triggers an immediate heart-rate post carrying the warning flag.
            doRequestUploadHR(synthesizeEntity.step,synthesizeEntity.hr);
        }
    }

    /**
     * Finds the lowest and highest positive heart rate and dates each by its index. Zero samples
     * are skipped, and strict comparisons keep the earliest index on ties. For example, [0, 80,
     * 95, 80] gives a minimum of 80 at index 1 and a maximum of 95 at index 2.
     */
    private void calHRData(long localStartTime) {
        if (hrList != null) {
            minhr = 0;
            maxhr = 0;
            maxhrTime = 0;
            minhrTime = 0;
            int maxIndex = 0;
            int minIndex = 0;
            int size = hrList.size();
            for (int i = 0; i < size; i++) {
                int d = hrList.get(i);
                if (d > 0) {
                    if (minhr == 0) {
                        minhr = d;
                        minIndex = i;
                    }
                    if (maxhr == 0) {
                        maxhr = d;
                        maxIndex = i;
                    }
                    if (d < minhr) {
                        minhr = d;
                        minIndex = i;
                    }
                    if (d > maxhr) {
                        maxhr = d;
                        maxIndex = i;
                    }
                }
            }
            // Index-to-time assumes samples are four seconds apart, so index 2 lies 8000 ms after
            // the start. With no positive sample both times equal the start.
            maxhrTime = localStartTime + maxIndex * 4 * 1000;
            minhrTime = localStartTime + minIndex * 4 * 1000;
        }
    }

    /**
     * Converts parsed offline samples into a SportEntity and sends it as an update of the record
     * named by offlineReportId. Null or empty input returns an entity with default fields and
     * sends nothing.
     */
    private SportEntity parseOfflineResult(List<SynthesizeEntity> synthesizeEntity) {
        getUserInfo();
        SportEntity sportEntity = new SportEntity();
        if (synthesizeEntity != null && synthesizeEntity.size() > 0) {
            int maxIndex = 0;
            int minIndex = 0;
            for (int i = 0, size = synthesizeEntity.size(); i < size; i++) {
                SynthesizeEntity entity = synthesizeEntity.get(i);
                // The first element alone supplies the arrhythmia totals and the package count for
                // the whole file.
                if (i == 0) {
                    arhythmiaTimes = entity.getTotal();
                    ArhythmiaEntity arhythmiaEntity = new ArhythmiaEntity();
                    arhythmiaEntity.setLocalEcgData(entity.RR_Tachycardia, entity.RR_Bradycardia, entity.RR_Apb, entity.RR_Pvc, entity.arrest, entity.vt);
                    arhythmia = gson.toJson(arhythmiaEntity);
                    // Duration is two seconds per package of the first element, so 900 packages
                    // give 1800.
                    time = entity.allPackage * 2;
                    sportEntity.time = time;
                }
                sdnnList.add(entity.sdnn);
                rmssdList.add(entity.rmssd);
                pnn50List.add(entity.pnn50);
                breatheList.add(entity.breathe);
                tempList.add(entity.temp);
                // These are assigned rather than added, so after the loop steps and distance
                // reflect the last element only.
                steps = entity.step;
                distance = (float) (entity.step * stride);
                int d = entity.hr;
                hrList.add(d);
                if (d > 0) {
                    if (minhr == 0) {
                        minhr = d;
                        minIndex = i;
                    }
                    if (maxhr == 0) {
                        maxhr = d;
                        maxIndex = i;
                    }
                    if (d < minhr) {
                        minhr = d;
                        minIndex = i;
                    }
                    if (d > maxhr) {
                        maxhr = d;
                        maxIndex = i;
                    }
                }
            }
            maxhrTime = offlineStartTime + maxIndex * 4 * 1000;
            minhrTime = offlineStartTime + minIndex * 4 * 1000;
            // The entity is dated offlineStartTime below, and doRequestUpdate sends no timestamp.
            timestamp = System.currentTimeMillis();
            calorie = DateUtil.getUnitsNum((float) ((0.026) * steps * weight / 50));
            calXiaolv(hrList);
            ahr = DataUtil.getAVG(hrList);
            hr = gson.toJson(hrList);

            if (rmssdList != null && rmssdList.size() > 0) {
                int avg = DataUtil.getAVG(rmssdList);
                if (avg > 0) {
                    fatigueIndex = (int) (20 + 10 * Math.log(avg));
                }
            }

            if (tempList != null && tempList.size() > 0) {
                shellTemperatureAvg = DataUtil.getAVG(tempList);
                shellTemperature = gson.toJson(tempList);
            }
            if (breatheList != null && breatheList.size() > 0) {
                respiratoryRateAvg = DataUtil.getAVG(breatheList);
                respiratoryRate = gson.toJson(breatheList);
            }
            sdnn = gson.toJson(sdnnList);
            pnn50 = gson.toJson(pnn50List);
            rmssd = gson.toJson(rmssdList);
            calPilao(rmssdList);
            calBMIScore(userBMI);

            if (arhythmiaTimes > 100) {
                ecgScore = 0;
            } else {
                ecgScore = 100 - arhythmiaTimes;
            }
            // Unlike the live path, the weighted score is rounded here: 74.4 becomes 74 and 74.5
            // becomes 75.
            xlm = Math.round((float) (ecgScore * 0.4 + pilaoScore * 0.3 + sportSocre * 0.2 + bmiScore * 0.1));
            sportEntity.activityIntensity = activityIntensity;


            sportEntity.xlm = xlm;
            try {
                sportEntity.fatBurningEfficiency = Float.parseFloat(fatBurningEfficiency);
            } catch (Exception e) {
                sportEntity.fatBurningEfficiency = 0;
            }


            sportEntity.ahr = ahr;
            sportEntity.arhythmia = arhythmia;
            sportEntity.arhythmiaTimes = arhythmiaTimes;

            try {
                sportEntity.calorie = Float.parseFloat(calorie);
            } catch (Exception e) {
                sportEntity.calorie = 0;
            }

            sportEntity.distance = distance;
            sportEntity.hr = gson.toJson(hrList);
            sportEntity.sdnn = gson.toJson(sdnnList);
            sportEntity.pnn50 = gson.toJson(pnn50List);
            sportEntity.shellTemperature = gson.toJson(tempList);
            sportEntity.rmssd = gson.toJson(rmssdList);

            sportEntity.ahr = ahr;
            sportEntity.maxhr = maxhr;
            sportEntity.minhr = minhr;
            sportEntity.maxhrTime = maxhrTime;
            sportEntity.minhrTime = minhrTime;
            sportEntity.fatigueIndex = fatigueIndex;
            sportEntity.steps = steps;

            sportEntity.shellTemperatureAvg = shellTemperatureAvg;
            sportEntity.respiratoryRate = gson.toJson(breatheList);
            sportEntity.respiratoryRateAvg = respiratoryRateAvg;
            sportEntity.timestamp = offlineStartTime;
            // doRequestUpdate reads the fields set above, so it must run before clearData resets
            // the counters.
            doRequestUpdate();
            clearData();
        }
        return sportEntity;
    }

    /**
     * The score is 100 below 23 and 0 above 30, falling linearly in between. For example, BMI 25
     * gives -350 + 422 = 72, and BMI 30 gives 2.
     */
    private void calBMIScore(float bmi) {
        if(bmi < 23) {
            bmiScore = 100;
        }else if (bmi > 30){
            bmiScore = 0;
        } else {
            bmiScore = (int) (-14 * bmi + 422);
        }
    }

    /**
     * Each positive RMSSD sample is graded by 20 + 10*ln(value): values up to 7 count as light, 8
     * to 54 as moderate, and 55 and above as heavy. The score is the heavy share plus half the
     * moderate share; for 2 heavy, 4 moderate and 4 light samples it is (2 + 2)*100/10 = 40.
     */
    private void calPilao(List<Integer> rmssdList) {
        int pilao1 = 0; //  轻度
        int pilao2 = 0; //  中度
        int pilao3 = 0; //  重度
        if (rmssdList != null && rmssdList.size() > 0) {
            for (Integer d : rmssdList) {
                if (d > 0) {
                    int fatiguDegree = (int) (20 + 10 * Math.log(d));
                    if (fatiguDegree >= 0 && fatiguDegree < 40) {
                        pilao1++;
                    } else if (fatiguDegree >= 40 && fatiguDegree < 60) {
                        pilao2++;
                    } else if (fatiguDegree >= 60) {
                        pilao3++;
                    }
                }
            }
        }
        int total = pilao1 + pilao2 + pilao3;

        if (total > 0) {
            // When there are no positive samples, pilaoScore keeps its previous value.
            pilaoScore =  Math.round((float) ((pilao3 + pilao2 * 0.5) * 100.0 / total));
        }

    }

    /**
     * 计算心率区间分布、脂肪燃烧效率和运动评分
     *
     * @param hrList
     */
    private void calXiaolv(List<Integer> hrList) {
        // Sorts positive heart rates into four zones bounded at 50%, 70% and 80% of MHR. For
        // example, with MHR 190 the bounds are 95, 133 and 152, so a rate of 120 falls into the
        // second zone. Each zone's share is passed through DateUtil.setUnitsFloatValue with 3
        // before use.
        if (hrList != null && hrList.size() > 0) {
            double countlt = 0, count1 = 0, count2 = 0, count3 = 0;
            for (Integer d : hrList) {
                if (d > 0) {
                    if (d <= MHR * 0.5) {
                        countlt++;
                    } else if (d > MHR * 0.5 && d < MHR * 0.7) {
                        count1++;
                    } else if (d >= MHR * 0.7 && d < MHR * 0.8) {
                        count2++;
                    } else if (d >= MHR * 0.8) {
                        count3++;
                    }
                }
            }
            double totalCount = countlt + count1 + count2 + count3;
            // With no positive sample all three outputs keep their previous values.
            if (totalCount != 0) {
                double rate0 = DateUtil.setUnitsFloatValue((float) (countlt / totalCount), 3);
                double rate1 = DateUtil.setUnitsFloatValue((float) (count1 / totalCount), 3);
                double rate2 = DateUtil.setUnitsFloatValue((float) (count2 / totalCount), 3);
                double rate3 = DateUtil.setUnitsFloatValue((float) (count3 / totalCount), 3);

                // The second zone has full weight. Shares of 0.1, 0.5, 0.3 and 0.1 give 0.015 +
                // 0.5 + 0.18 + 0.025 = 0.72.
                fatBurningEfficiency = DateUtil.getUnitsNum((float) (0.15f * rate0 + 1 * rate1 + 0.6f * rate2 + 0.25 * rate3));
                List<Double> rates = new ArrayList<>();
                rates.add(rate0);
                rates.add(rate1);
                rates.add(rate2);
                rates.add(rate3);
                activityIntensity = gson.toJson(rates);
                // The score stays 100 while under 83% of samples are in the lowest zone, then
                // falls to 0 at 100%. For example, a share of 0.9 gives 100*0.1/0.17 ≈ 58.8,
                // rounded to 59.
                if(rate0 < 0.83) {
                    sportSocre = 100;
                } else  {
                    sportSocre =  Math.round((float) (100 * (1 - rate0)/0.17));
                }

            }
        }
    }

    /**
     * 上传心电文件
     */
    public void doRequestUpload(String fileName) {
        // Sends the file as multipart field ecFile with type 1, then posts the sport record from
        // the success callback.
        if (fileName != null && !TextUtils.isEmpty(fileName)) {
            try {
                HashMap<String, File> files = new HashMap<>();
                files.put("ecFile", new File(fileName));
                HashMap<String, Object> params = new HashMap<>();
                params.put("type", 1);
                OkHttpManager.getInstance().postFiles(HttpConstants.UPLOAD_URL, params, files, new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            int ret = object.optInt("ret");
                            // On serverRequestOK errDesc carries the uploaded file's address, which
                            // becomes the record's ECG link. If the upload fails no sport record
                            // is sent and the cached entry remains for a later attempt.
                            if (ret == HttpConstants.serverRequestOK) {
                                String url = object.optString("errDesc");
                                if (url == null) {
                                    url = "";
                                }
                                doRequestAddSport(url);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(IOException ex) {
                        LogUtil.i(TAG, "onError:" + ex);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.i(TAG, "onError:" + e);
            }
        } else {
            // With no file name, the record is posted directly with an empty ECG link.
            doRequestAddSport("");
        }
    }

    /**
     * A null user is replaced by a fresh entity so that every field read below has a value.
     */
    private void getUserInfo() {
        userInfoEntity = UserUtil.getUser();
        if (userInfoEntity == null) {
            userInfoEntity = new UserInfoEntity();
        }
        height = userInfoEntity.height;
        // Stride is half the height divided by 100, so a height of 170 gives 0.85 per step.
        stride = height * 0.5 / 100;
        weight = userInfoEntity.weight;
        bfr = userInfoEntity.bfr;
        bloodType = userInfoEntity.bloodType;
        chronicIllnessHistory = userInfoEntity.chronicIllnessHistory;
        otherMedicalHistory = userInfoEntity.otherMedicalHistory;
        medicationHistory = userInfoEntity.medicationHistory;
        allergicHistory = userInfoEntity.allergicHistory;
        menstrualCycle = userInfoEntity.menstrualCycle;
        fbg = userInfoEntity.fbg;
        bp = userInfoEntity.bp;
        MHR = 220 - userInfoEntity.age; //最大心率
        userBMI = userInfoEntity.bmi;
    }




    /**
     * Posts the full session together with a copy of the profile fields. A ret of serverRequestOK
     * or 201 erases the cache snapshot; any other answer, or a failure, leaves it in place so
     * uploadCache can send it again.
     */
    private void doRequestAddSport(String ecurl) {
        Map<String, Object> map = new HashMap<>();
        map.put("time", time);
        map.put("timestamp", timestamp);
        map.put("distance", distance);
        map.put("calorie", calorie);
        map.put("ahr", ahr);
        map.put("maxhr", maxhr);
        map.put("minhr", minhr);
        map.put("maxhrTime", maxhrTime);
        map.put("minhrTime", minhrTime);
        map.put("fatigueIndex", fatigueIndex);
        map.put("steps", steps);
        map.put("fatBurningEfficiency", fatBurningEfficiency);
        map.put("activityIntensity", activityIntensity);
        map.put("respiratoryRateAvg", respiratoryRateAvg);
        map.put("arhythmiaTimes", arhythmiaTimes);
        map.put("xlm", xlm);
        map.put("shellTemperatureAvg", shellTemperatureAvg);
        map.put("ec", ecurl);
        map.put("shellTemperature", shellTemperature);
        map.put("respiratoryRate", respiratoryRate);
        map.put("hr", hr);
        map.put("sdnn", sdnn);
        map.put("pnn50", pnn50);
        map.put("rmssd", rmssd);
        map.put("arhythmia", arhythmia);
        map.put("latitudeLongitude", latitudeLongitude);

        map.put("height", height);
        map.put("weight", weight);
        map.put("bfr", bfr);
        map.put("bloodType", bloodType);
        map.put("chronicIllnessHistory", chronicIllnessHistory);
        map.put("otherMedicalHistory", otherMedicalHistory);
        map.put("medicationHistory", medicationHistory);
        map.put("allergicHistory", allergicHistory);
        map.put("menstrualCycle", menstrualCycle);
        map.put("fbg", fbg);
        map.put("bp", bp);
        map.put("remark", remark);
        OkHttpManager.getInstance().postByAsyn(HttpConstants.SPORT_ADD_URL, map, new OkHttpManager.OkHttpCallback() {

            @Override
            public void onSuccess(Call call, String response) {
                try {
                    LogUtil.d(TAG, response);
                    JSONObject jsonObject = new JSONObject(response);
                    int ret = jsonObject.optInt("ret");
                    if (ret == HttpConstants.serverRequestOK || ret == 201) {
                        SharedPreferencesUtil.putStringValueFromSP(Constants.REAL_CACHE_KEY, "");
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.e(TAG, "register fail:" + e.toString());
            }
        });
    }





    /**
     * Sends a PUT for the record offlineReportId names, with an empty route and without timestamp
     * or profile fields. The server's errDesc is shown as a toast whatever ret holds; a parse or
     * network failure shows the generic network error instead.
     */
    private void doRequestUpdate() {
        Map<String, Object> map = new HashMap<>();

        map.put("id", offlineReportId);

        map.put("distance", distance);
        map.put("calorie", calorie);
        map.put("time", time);
        map.put("ahr", ahr);
        map.put("maxhr", maxhr);
        map.put("minhr", minhr);
        map.put("maxhrTime", maxhrTime);
        map.put("minhrTime", minhrTime);
        map.put("fatigueIndex", fatigueIndex);
        map.put("steps", steps);
        map.put("fatBurningEfficiency", fatBurningEfficiency);
        map.put("activityIntensity", activityIntensity);
        map.put("respiratoryRateAvg", respiratoryRateAvg);
        map.put("arhythmiaTimes", arhythmiaTimes);
        map.put("xlm", xlm);
        map.put("shellTemperatureAvg", shellTemperatureAvg);
        map.put("shellTemperature", shellTemperature);
        map.put("respiratoryRate", respiratoryRate);
        map.put("hr", hr);
        map.put("sdnn", sdnn);
        map.put("pnn50", pnn50);
        map.put("rmssd", rmssd);
        map.put("arhythmia", arhythmia);
        map.put("latitudeLongitude", "");
        map.put("remark", remark);
        OkHttpManager.getInstance().putByAsyn(HttpConstants.SPORT_UPDATE_URL, map, new OkHttpManager.OkHttpCallback() {

            @Override
            public void onSuccess(Call call, String response) {
                try {
                    LogUtil.d(TAG, response);
                    JSONObject jsonObject = new JSONObject(response);
                    String errMsg = jsonObject.optString("errDesc");
                    AppToastUtil.showShortToast(context, errMsg);
                } catch (Exception e) {
                    AppToastUtil.showShortToast(context, context.getString(R.string.network_error));
                    LogUtil.e(TAG, "register fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                AppToastUtil.showShortToast(context, context.getString(R.string.network_error));
                LogUtil.e(TAG, "register fail:" + e.toString());
            }
        });
    }

    /**
     * 将存储经纬度的List<LatLng>集合转换成ParcelableDoubleList集合，用作网络请求参数
     */
    public static List<ParcelableDoubleList> getLatitude_longitudeString(List<LatLng> latLngList) {
        // Each fix becomes a two-element list of latitude then longitude, in input order. An empty
        // input gives an empty list; the input must not be null.
        List<ParcelableDoubleList> list = new ArrayList<>();
        for (LatLng latLng : latLngList) {
            ParcelableDoubleList parcelableDoubleList = new ParcelableDoubleList();
            parcelableDoubleList.add(latLng.latitude);
            parcelableDoubleList.add(latLng.longitude);
            list.add(parcelableDoubleList);
        }
        return list;
    }

    private AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {

            // Fixes with a latitude or longitude of exactly zero are dropped; any other fix goes
            // into both lists.
            if (null != amapLocation && amapLocation.getLatitude() != 0 && amapLocation.getLongitude() != 0) {
                double lat = amapLocation.getLatitude();
                double lon = amapLocation.getLongitude();
                LatLng latLng = new LatLng(lat, lon);
                mLatLngList.add(latLng); // 记录所有坐标信息，用于运动结束后上传服务器
                tempmLatLngList.add(latLng); // 记录从上次上传之后到现在的位置信息
            }
        }
    };

    /**
     * 初始化定位
     */
    private void initLocation() {
        // Only configures the client. Fixes begin at startLocation in startRecord and end at
        // stopLocation in stopRecord.
        locationClient = new AMapLocationClient(context);
        //设置定位参数
        locationClient.setLocationOption(getDefaultOption());
        // 设置定位监听
        locationClient.setLocationListener(locationListener);
    }

    /**
     * 默认的定位参数
     */
    private AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为高精度
        mOption.setGpsFirst(true);//设置gps优先
        mOption.setHttpTimeOut(30000);//设置网络请求超时时间
        // Fixes arrive continuously about every 30 s, so a 300-second upload window holds roughly
        // ten.
        mOption.setInterval(30000);//设置定位间隔
        mOption.setNeedAddress(true);//设置返回逆地理地址信息
        mOption.setOnceLocation(false);//设置为持续定位
        mOption.setOnceLocationLatest(false);//设置不等待wifi刷新
        // This is a static setting, so it applies to location requests globally, not only through
        // mOption.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);//设置网络请求的协议
        mOption.setSensorEnable(false);//设置不使用传感器
        mOption.setWifiScan(true); //设置开启wifi扫描
        mOption.setLocationCacheEnable(false); //设置不使用缓存定位
        return mOption;
    }


    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * SportManager, and that is also where tvTime is updated. Each tick adds one to time and
     * reschedules itself 1000 ms later. The loop ends when recording stops, when the activity is
     * finishing, or when stopRecord removes the pending message.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (isStartRecord && context != null && !context.isFinishing()) {
                    try {
                        time = time + 1;
                        // The label changes once per whole minute; at time 120 it shows 2.
                        if (time % 60 == 0) {
                            int t = time / 60;
                            String timeTxt = String.format(context.getString(R.string.index_has_time), String.valueOf(t));
                            tvTime.setText(timeTxt);
                        }
                        // Every 180 ticks a snapshot is written, so a session that is interrupted
                        // loses at most about three minutes of samples.
                        if (time % 180 == 0) {
                            updateCache();
                        }
                        // Posts the fixes gathered since the last successful upload; when there
                        // are none an empty string is sent.
                        if (time % 300 == 0) { // 5分钟上传一次
                            String latitudelongitude = "";
                            if (tempmLatLngList != null && tempmLatLngList.size() > 0) {
                                List<ParcelableDoubleList> parcelableDoubleLists = getLatitude_longitudeString(tempmLatLngList);
                                if (parcelableDoubleLists != null && !parcelableDoubleLists.isEmpty()) {
                                    latitudelongitude = gson.toJson(parcelableDoubleLists);
                                }
                            }
                            doRequestUploadMap(latitudelongitude);
                        }
                        handler.sendEmptyMessageDelayed(1, 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * 上传地图坐标
     */
    private void doRequestUploadMap(String coordinate) {
        // Sends the coordinate JSON together with the current time and the session start.
        Map<String, Object> map = new HashMap<>();
        map.put("timestamp", System.currentTimeMillis());
        map.put("startTime", timestamp);
        map.put("latitudeLongitude", coordinate);
        OkHttpManager.getInstance().postByAsyn(HttpConstants.UPLOAD_MAP_URL, map, new OkHttpManager.OkHttpCallback() {

            @Override
            public void onSuccess(Call call, String response) {
                try {
                    LogUtil.d(TAG, "doRequestUploadMap callback" + response);
                    // The buffer is cleared on any delivered response, whatever its body says. On
                    // failure it is kept, and the next window sends these fixes again along with
                    // newer ones.
                    tempmLatLngList.clear();
                } catch (Exception e) {
                    LogUtil.e(TAG, "doRequestUploadMap fail:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.e(TAG, "doRequestUploadMap fail:" + e.toString());
            }
        });
    }

    /**
     * 上传心率，连续15次心率过快或过慢时标记预警
     */
    private void doRequestUploadHR(int step,int hr) {
        // Posts one heart-rate sample with a warning flag based on consecutive fast or slow
        // readings.
        Map<String, Object> map = new HashMap<>();
        int isWarning = 0;
        // A sample with 45 or more steps counts as moving: both counters reset and no warning is
        // raised.
        if(step >= 45) {
            isWarning = 0;
            warmSlowIndex = warmFastIndex = 0;
        } else if(hr > 0) {
            if(hr < StatusConstants.WARM_FAST_HEART) {
                warmFastIndex = 0;
            } else {
                warmFastIndex += 1;
            }

            if(hr > StatusConstants.WARM_SLOW_HEART) {
                warmSlowIndex = 0;
            } else {
                warmSlowIndex += 1;
            }

            // A counter restarts after reaching 15, so an unbroken run of 30 fast samples flags
            // the 15th and the 30th.
            if(warmFastIndex >= 15) {
                isWarning = 1;
                warmFastIndex = 0;
            }
            if(warmSlowIndex >= 15) {
                isWarning = 1;
                warmSlowIndex = 0;
            }
        }


        map.put("timestamp", System.currentTimeMillis());
        map.put("startTime", timestamp);
        map.put("isWarning", isWarning);
        map.put("hr", hr);

        // The response and any failure are ignored. Each sample is posted once, with no retry.
        OkHttpManager.getInstance().postByAsyn(HttpConstants.UPLOAD_HR_URL, map, new OkHttpManager.OkHttpCallback() {

            @Override
            public void onSuccess(Call call, String response) {
            }

            @Override
            public void onFailure(IOException e) {
            }
        });
    }

}
