/*
 * User profile as returned at login. AccountLoginAct fills it with Gson from the response's
 * errDesc JSON, so the field names must match that JSON's keys, and then hands it to
 * UserUtil.saveUser.
 */
package com.alberia.atjk.entity;

/**
 * 用户资料
 */
public class UserInfoEntity {

    public String phone;
    public String nickname;
    /** 1 男, 2 女 */
    public int gender;
    public int age;
    public float height;
    public float weight;
    public float bmi;
    /** 出生日期，毫秒时间 */
    public long birthday;
    public String headportrait;
    public String idCard;
    public float bfr;
    public String bloodType;
    public String chronicIllnessHistory;
    public String otherMedicalHistory;
    public String medicationHistory;
    public String allergicHistory;
    public String fbg;
    public String menstrualCycle;
    public String bp;
}
