/*
 * Defines a play that CurtainPlayMaster queues and shows: the master reads its level, priority,
 * canPlay and maxPlayTime, then calls prePlay, startPlay and one of the end callbacks. The
 * defaults give level TOP, a play that can always run and a ten-second limit.
 */
package com.yy.mobile.ui.curtain

import android.support.v4.app.FragmentActivity
import android.widget.FrameLayout

interface ICurtainPlay : Comparable<ICurtainPlay> {
    fun name(): String

    /**
     * 需要播放的层级
     */
    fun playOnLevelNumber(): PlayLevel {
        return PlayLevel.TOP
    }

    fun canPlay(): Boolean {
        return true
    }

    /**
     * 开始播放前
     */
    fun prePlay() {

    }

    /**
     * 播放
     *
     * 添加View至FrameLayout
     */
    fun startPlay(container: FrameLayout)

    /**
     * 播放结束
     */
    fun endPlay() {

    }

    /**
     * 播放结束（不可见时）
     */
    fun endPlayWithInvisible()

    /**
     * Called by the master on the main thread when maxPlayTime passes without requestPlayEnd.
     */
    fun endPlayWithPlayDurationOfTimeOut()

    /**
     * 优先级
     */
    fun getPriority(): Int

    /**
     * Ascending by getPriority: priorities 2 and 7 give 2 - 7 = -5, so the play with priority 2
     * heads the master's queue.
     */
    override fun compareTo(other: ICurtainPlay): Int {
        return this.getPriority() - other.getPriority()
    }

    /**
     * A null activity yields no master, so the request is silently skipped.
     */
    fun requestSelfPlay(activity: FragmentActivity?) {
        val master = CurtainPlayMaster.get(activity)
        if (master != null) {
            master.requestPlay(this)
        }
    }

    fun requestSelfPlayEnd(activity: FragmentActivity?) {
        val master = CurtainPlayMaster.get(activity)
        if (master != null) {
            master.requestPlayEnd(this)
        }
    }

    /**
     * 弱引用
     */
    fun isWeakReference(): Boolean {
        return true
    }

    /**
     * 最大播放时长
     */
    fun maxPlayTime(): Int {
        // Read by the master as seconds before the timeout ends the play.
        return 10
    }

    /**
     * 播放所在层级
     */
    enum class PlayLevel(val level: Int) {
        /**
         * Each level number keys its own queue and status in the master, so plays on different
         * levels can show at the same time.
         */
        TOP(1),
        MIDDLE(2),
        BOTTOM(3),
    }
}
