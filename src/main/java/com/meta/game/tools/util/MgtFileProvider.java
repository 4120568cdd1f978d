package com.meta.game.tools.util;

import android.support.v4.content.FileProvider;

/**
 * 自定义FileProvider类，继承自Android的FileProvider类
 */
public class MgtFileProvider extends FileProvider {
}
