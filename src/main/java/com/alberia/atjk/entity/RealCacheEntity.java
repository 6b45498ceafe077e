/*
 * Plain mutable snapshot of a workout in progress: timing, distance, steps, per-metric sample
 * lists, BMI, the ECG file name and heart-rate extremes with their times. It has no behaviour.
 */
package com.alberia.atjk.entity;

import java.util.ArrayList;

/**
 * 运动中的缓存，用于中断后重新上传
 */
public class RealCacheEntity {

    public int time;
    public long timestamp;
    public float distance;
    public int steps;
    public ArrayList<Integer> hrList;
    public ArrayList<Integer> sdnnList;
    public ArrayList<Integer> pnn50List;
    public ArrayList<Integer> rmssdList;
    public ArrayList<Integer> breatheList;
    public ArrayList<Integer> tempList;
    public float userBMI;
    public String ecgFileName;
    public int minhr;
    public long minhrTime;
    public int maxhr;
    public long maxhrTime;
}
