/*
 * Stand-in for the persistent cookie jar library's SharedPrefsCookiePersistor, which no registry
 * here serves: keeps OkHttp cookies in the app's SharedPreferences, one entry per cookie.
 */
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Stores each cookie as its domain plus header text and parses it back on load, unlike the
 * library, which keeps encoded serialized cookies under other keys.
 */
public class SharedPrefsCookiePersistor {

    private final SharedPreferences preferences;

    public SharedPrefsCookiePersistor(Context context) {
        preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Object value : preferences.getAll().values()) {
            String[] hostAndCookie = String.valueOf(value).split("\n", 2);
            Cookie cookie = Cookie.parse(HttpUrl.parse("http://" + hostAndCookie[0] + "/"), hostAndCookie[1]);
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            editor.putString(cookie.name() + "@" + cookie.domain() + cookie.path(), cookie.domain() + "\n" + cookie);
        }
        editor.apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
