/*
 * Holds one count per arrhythmia type; setLocalEcgData overwrites all six at once and getTotal
 * sums them, so a new type must be added to both. For example, 2 tachycardia and 3 pvc give a
 * total of 5.
 */
package com.alberia.atjk.entity;

/**
 * 心律不齐各类的次数
 */
public class ArhythmiaEntity {

    public int tachycardia; // 心动过速
    public int bradycardia; // 心动过缓
    public int apb; // 房性早搏
    public int pvc; // 室性早搏
    public int arrest; // 停搏
    public int vt; // 室速

    public void setLocalEcgData(int tachycardia, int bradycardia, int apb, int pvc, int arrest, int vt) {
        this.tachycardia = tachycardia;
        this.bradycardia = bradycardia;
        this.apb = apb;
        this.pvc = pvc;
        this.arrest = arrest;
        this.vt = vt;
    }

    public int getTotal() {
        return tachycardia + bradycardia + apb + pvc + arrest + vt;
    }
}
