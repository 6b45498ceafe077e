/*
 * Lets a list of Double values travel through Intents and Bundles by writing its size and then
 * each value to a Parcel, and rebuilding it the same way through CREATOR. The list works as an
 * ordinary ArrayList otherwise. Reading and writing must stay in the same order: count first, then
 * values in list order.
 */
package com.alberia.atjk.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 可传递的 Double 列表，用于一个 [纬度, 经度] 坐标
 */
public class ParcelableDoubleList extends ArrayList<Double> implements Parcelable {

    public ParcelableDoubleList() {
    }

    /**
     * Reads the count written by writeToParcel, then that many doubles; a mismatch shifts every
     * later read in the Parcel.
     */
    protected ParcelableDoubleList(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            add(in.readDouble());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size());
        for (Double value : this) {
            // Each element is unboxed here, so the list must hold no null element.
            dest.writeDouble(value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ParcelableDoubleList> CREATOR = new Creator<ParcelableDoubleList>() {
        @Override
        public ParcelableDoubleList createFromParcel(Parcel in) {
            return new ParcelableDoubleList(in);
        }

        @Override
        public ParcelableDoubleList[] newArray(int size) {
            return new ParcelableDoubleList[size];
        }
    };
}
