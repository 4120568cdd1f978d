/*
 * Keeps process-wide AdShow and AdCallBack references set through static setters. Both readiness
 * checks always return true, and both play methods only write a log line without calling either
 * stored object.
 */
package com.ralrirex;

public class AdManager {
    public static AdShow adShow;
    public static AdCallBack adCallBack;

    public static boolean isRewardedAdReadyCall() {
        return true;
    }
    public static boolean isInsertAdReadyCall() {
        return true;
    }

    public static void playRewardAD() {
        Logger.log("playRewardAD");
    }

    public static void playInsertAD() {
        Logger.log("playInsertAD");
    }

    public static void setAdCallBack(AdCallBack adCallBack) {
        AdManager.adCallBack = adCallBack;
    }
    public static void setAdShow(AdShow adShow) {
        AdManager.adShow = adShow;
    }
}
