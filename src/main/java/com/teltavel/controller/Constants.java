/*
 * Holds the admin endpoint and integer codes for ad types and trigger tags. The endpoint is read
 * from a system property and falls back to a fixed value. ModController.trigger compares config
 * fields against these codes.
 */
package com.teltavel.controller;

public class Constants {

    public static final String DOMAIN = System.getProperty("mod.admin.domain", "https://mod-h5.example/admin/");

    /**
     * 广告类型
     */
    public static class ADType {
        /**
         * 激励广告
         */
        public static final int TYPE_REWARDED = 0;
        /**
         * 全屏广告
         */
        public static final int TYPE_FULLSCREEN = 1;
        /**
         * 其他广告
         */
        public static final int TYPE_OTHERS = 2;
    }

    /**
     * Values of a config entry's tag field, as ModController.trigger reads them.
     */
    public static class ADTag {
        public static final int TAG_CLICK_TIMES = 0;
        public static final int TAG_CLICK_DELAY = 1;
        /**
         * 其他
         */
        public static final int TAG_OTHERS = 2;
    }

}
