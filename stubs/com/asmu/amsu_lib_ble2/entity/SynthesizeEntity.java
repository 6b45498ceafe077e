/*
 * Stand-in for the wearable library's SynthesizeEntity (the library is not served): the figures of
 * one 4-second sample.
 */
package com.asmu.amsu_lib_ble2.entity;

public class SynthesizeEntity {

    public int hr;
    public int sdnn;
    public int rmssd;
    public int pnn50;
    public int breathe;
    public int temp;
    public int step;
    public int RR_Tachycardia;
    public int RR_Bradycardia;
    public int RR_Apb;
    public int RR_Pvc;
    public int arrest;
    public int vt;
    /** How many 2-second packages the recording holds. */
    public int allPackage;

    public int getTotal() {
        return RR_Tachycardia + RR_Bradycardia + RR_Apb + RR_Pvc + arrest + vt;
    }
}
