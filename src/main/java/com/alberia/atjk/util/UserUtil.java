/*
 * Stores the logged-in user as one Gson JSON string under a single key of a private preferences
 * file. getUser decodes a fresh object on each call, saveUser replaces the string, and loginOut
 * removes it so that getUser and getUserPhone return null.
 */
package com.alberia.atjk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alberia.atjk.App;
import com.alberia.atjk.entity.UserInfoEntity;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 本地保存的当前用户
 */
public class UserUtil {

    private static final String KEY_USER = "user_info";

    private static SharedPreferences preferences() {
        return App.getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public static UserInfoEntity getUser() {
        String json = preferences().getString(KEY_USER, null);
        return json == null ? null : new Gson().fromJson(json, UserInfoEntity.class);
    }

    public static void saveUser(UserInfoEntity user) {
        preferences().edit().putString(KEY_USER, new Gson().toJson(user)).apply();
    }

    public static String getUserPhone() {
        UserInfoEntity user = getUser();
        return user == null ? null : user.phone;
    }

    public static void loginOut() {
        preferences().edit().remove(KEY_USER).apply();
    }

    /**
     * The birthday value as year-month-day, or "" when it is not set.
     */
    public static String formatBirthday(long birthday) {
        // Any value other than zero is epoch milliseconds shown in the device's time zone, with
        // Locale.US keeping the digits ASCII.
        return birthday == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(birthday));
    }
}
