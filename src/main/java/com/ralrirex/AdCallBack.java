/*
 * Callbacks for reward, non-reward and insert outcomes, plus a version report taking an int code
 * and a name.
 */
package com.ralrirex;

public interface AdCallBack {
    void rewardCallBack();
    void unRewardCallBack();
    void insertCallBack();
    void hookVersion(int appCode, String versionName);
}
