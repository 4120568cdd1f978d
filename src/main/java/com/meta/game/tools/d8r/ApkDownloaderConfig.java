/*
 * Tuning values for ApkHttpDownloader: buffer size, progress interval, connect and read timeouts,
 * retry count, minimum free space and a mobile-network switch. The constructor is private, so
 * instances come only from Builder. Builder creates one instance up front and its setters write
 * into that instance. No setter checks its value.
 */
package com.meta.game.tools.d8r;

public class ApkDownloaderConfig {
    private static final int DEFAULT_BUFFER_SIZE = 32768; // 32KB
    private static final int DEFAULT_PROGRESS_UPDATE_INTERVAL = 500; // milliseconds
    private int bufferSize;
    private int progressUpdateInterval;
    private int connectTimeout;
    private int readTimeout;
    private int maxRetryCount;
    private long minFreeSpace;
    private boolean allowMobileNetwork;

    private ApkDownloaderConfig() {
        this.connectTimeout = 15000; // 15 seconds
        this.readTimeout = 15000; // 15 seconds
        this.maxRetryCount = 3;
        // The product is int math: 100 * 1024 * 1024 = 104,857,600, which fits in an int before it
        // is widened to long. hasEnoughStorage requires strictly more free space than this.
        this.minFreeSpace = 100 * 1024 * 1024; // 100MB
        this.allowMobileNetwork = true;
        this.bufferSize = DEFAULT_BUFFER_SIZE;
        this.progressUpdateInterval = DEFAULT_PROGRESS_UPDATE_INTERVAL;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public long getMinFreeSpace() {
        return minFreeSpace;
    }

    public int getProgressUpdateInterval() {
        return progressUpdateInterval;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public boolean isAllowMobileNetwork() {
        return allowMobileNetwork;
    }

    public static class Builder {
        private ApkDownloaderConfig config;

        public Builder() {
            config = new ApkDownloaderConfig();
        }

        /**
         * Returns the same object the setters modify, so calling a setter on the builder after
         * build() also changes the config already handed out.
         */
        public ApkDownloaderConfig build() {
            return config;
        }

        public Builder setAllowMobileNetwork(boolean allowMobileNetwork) {
            config.allowMobileNetwork = allowMobileNetwork;
            return this;
        }

        public Builder setBufferSize(int bufferSize) {
            config.bufferSize = bufferSize;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            config.connectTimeout = connectTimeout;
            return this;
        }

        /**
         * This is the total number of attempts downloadFile makes, not extra tries after the
         * first. A value of 0 or less means no connection is ever opened.
         */
        public Builder setMaxRetryCount(int maxRetryCount) {
            config.maxRetryCount = maxRetryCount;
            return this;
        }

        public Builder setMinFreeSpace(long minFreeSpace) {
            config.minFreeSpace = minFreeSpace;
            return this;
        }

        public Builder setProgressUpdateInterval(int progressUpdateInterval) {
            config.progressUpdateInterval = progressUpdateInterval;
            return this;
        }

        public Builder setReadTimeout(int readTimeout) {
            config.readTimeout = readTimeout;
            return this;
        }
    }
}
