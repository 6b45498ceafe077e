/*
 * Carries one workout report: durations, distances, scores, heart-rate extremes and several
 * String-typed series, between screens as a Parcelable. writeToParcel and the Parcel constructor
 * read and write all twenty-six fields in one fixed order, and CREATOR rebuilds an instance from
 * that stream. ReportDetailNewAct takes one from its "entity" extra and shows a subset of the
 * numeric fields. Fields are public and set directly, with no checks on their ranges.
 */
package com.alberia.atjk.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一次运动的报告
 */
public class SportEntity implements Parcelable {

    public int time; // 运动时长，秒
    public long timestamp; // 开始时间
    public float distance;
    public float calorie;
    public int fatigueIndex;
    public int steps;
    public float fatBurningEfficiency;
    public String activityIntensity;
    public int respiratoryRateAvg;
    public int arhythmiaTimes;
    public int xlm; // 综合评分
    public int shellTemperatureAvg;
    public String shellTemperature;
    public String respiratoryRate;
    public String hr;
    public int ahr;
    public String sdnn;
    public String pnn50;
    public String rmssd;
    public String arhythmia;
    public String latitudeLongitude;
    public String ec; // 心电文件
    public int maxhr;
    public int minhr;
    public long maxhrTime;
    public long minhrTime;

    /**
     * Empty constructor for building a report field by field; every number starts at 0 and every
     * String at null.
     */
    public SportEntity() {
    }

    /**
     * Must read in exactly the order writeToParcel writes: an int, a long, two floats, and so on.
     * A new field needs the same position in both, or every later value is read from the wrong
     * bytes.
     */
    protected SportEntity(Parcel in) {
        time = in.readInt();
        timestamp = in.readLong();
        distance = in.readFloat();
        calorie = in.readFloat();
        fatigueIndex = in.readInt();
        steps = in.readInt();
        fatBurningEfficiency = in.readFloat();
        activityIntensity = in.readString();
        respiratoryRateAvg = in.readInt();
        arhythmiaTimes = in.readInt();
        xlm = in.readInt();
        shellTemperatureAvg = in.readInt();
        shellTemperature = in.readString();
        respiratoryRate = in.readString();
        hr = in.readString();
        ahr = in.readInt();
        sdnn = in.readString();
        pnn50 = in.readString();
        rmssd = in.readString();
        arhythmia = in.readString();
        latitudeLongitude = in.readString();
        ec = in.readString();
        maxhr = in.readInt();
        minhr = in.readInt();
        maxhrTime = in.readLong();
        minhrTime = in.readLong();
    }

    /**
     * The write order here defines the Parcel layout that the constructor above depends on.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(time);
        dest.writeLong(timestamp);
        dest.writeFloat(distance);
        dest.writeFloat(calorie);
        dest.writeInt(fatigueIndex);
        dest.writeInt(steps);
        dest.writeFloat(fatBurningEfficiency);
        dest.writeString(activityIntensity);
        dest.writeInt(respiratoryRateAvg);
        dest.writeInt(arhythmiaTimes);
        dest.writeInt(xlm);
        dest.writeInt(shellTemperatureAvg);
        dest.writeString(shellTemperature);
        dest.writeString(respiratoryRate);
        dest.writeString(hr);
        dest.writeInt(ahr);
        dest.writeString(sdnn);
        dest.writeString(pnn50);
        dest.writeString(rmssd);
        dest.writeString(arhythmia);
        dest.writeString(latitudeLongitude);
        dest.writeString(ec);
        dest.writeInt(maxhr);
        dest.writeInt(minhr);
        dest.writeLong(maxhrTime);
        dest.writeLong(minhrTime);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Used by Parcel and Intent.getParcelableExtra to rebuild a SportEntity from the stream.
     */
    public static final Creator<SportEntity> CREATOR = new Creator<SportEntity>() {
        @Override
        public SportEntity createFromParcel(Parcel in) {
            return new SportEntity(in);
        }

        @Override
        public SportEntity[] newArray(int size) {
            return new SportEntity[size];
        }
    };
}
