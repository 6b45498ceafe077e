/*
 * Holds one shared string, the key naming the in-workout cache.
 */
package com.alberia.atjk.constants;

public class Constants {

    /** 运动中定时保存的缓存 */
    public static final String REAL_CACHE_KEY = "real_cache";
}
