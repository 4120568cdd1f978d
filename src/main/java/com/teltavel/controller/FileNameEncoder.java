package com.teltavel.controller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FileNameEncoder {

    /**
     * Percent-encodes the last path segment of the url, the file name, and leaves the rest as it is.
     */
    public static String encodeFileNameOnly(String url) {
        if (url == null) {
            return null;
        }
        int nameStart = url.lastIndexOf('/') + 1;
        try {
            return url.substring(0, nameStart)
                    + URLEncoder.encode(url.substring(nameStart), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }
}
