package com.yy.mobile.util.log

import android.util.Log

/**
 * The app's logger, as far as this library calls it: writes to android.util.Log.
 */
object MLog {
    @JvmStatic
    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    fun error(tag: String, msg: String, throwable: Throwable?) {
        Log.e(tag, msg, throwable)
    }
}
