/*
 * Holds a single permission-name string constant inside a nested permission class.
 */
package com.lo.activity;

/**
 * 百度地图定位服务的权限声明
 */
public final class Manifest {
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
    }
}
