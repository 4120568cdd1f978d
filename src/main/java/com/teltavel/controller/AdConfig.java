package com.teltavel.controller;

import java.util.List;

/**
 * The ad config of an app key, as the mod admin server sends it.
 */
public class AdConfig {
    private List<AdConfigListDTO> ad_config_list;

    public List<AdConfigListDTO> getAd_config_list() {
        return ad_config_list;
    }

    /**
     * One ad place: its name, how trigger() gates it (Constants.ADTag) with the gate's value, and
     * the ad type it shows (Constants.ADType).
     */
    public static class AdConfigListDTO {
        private String ad_config_name;
        private int ad_config_tag;
        private int ad_config_value;
        private int ad_config_type;

        public String getAd_config_name() {
            return ad_config_name;
        }

        public int getAd_config_tag() {
            return ad_config_tag;
        }

        public int getAd_config_value() {
            return ad_config_value;
        }

        public int getAd_config_type() {
            return ad_config_type;
        }
    }
}
