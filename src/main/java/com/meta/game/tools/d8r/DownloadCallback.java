package com.meta.game.tools.d8r;

/**
 * 下载回调接口
 */
public interface DownloadCallback {
    /**
     * 下载开始回调
     */
    void onDownloadStart();

    /**
     * 下载进度更新回调
     * @param progress 当前进度
     * @param speed 下载速度
     */
    void onDownloadProgress(int progress, float speed);

    /**
     * 下载完成回调
     * @param filePath 下载文件路径
     */
    void onDownloadComplete(String filePath);

    /**
     * 下载失败回调
     * @param error 错误信息
     */
    void onDownloadFailed(String error);

    /**
     * 下载暂停回调
     */
    void onDownloadPaused();

    /**
     * 下载取消回调
     */
    void onDownloadCanceled();
}
