/*
 * Queues curtain plays per level and shows at most one per level at a time on the activity's
 * content frame. requestPlay puts a play in its level's priority queue and calls tryPlay, which
 * polls the head only when nothing is playing or waiting on that level. startPlay records the play
 * in the status map, attaches its view on the main thread and arms a maxPlayTime timeout. A play
 * ends through requestPlayEnd or through the timeout, and both clear the level's status and call
 * tryPlay again to move the queue on. While the activity is stopped, a polled play waits five
 * seconds and is then either started or ended as invisible.
 */
package com.yy.mobile.ui.curtain

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.OnLifecycleEvent
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProviders
import android.support.v4.app.FragmentActivity
import android.widget.FrameLayout

import com.yy.mobile.util.log.MLog

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit

class CurtainPlayMaster : ViewModel(), LifecycleObserver {
    /**
     * Set on the main thread to each play as its view is attached; nothing here resets it when a
     * play ends.
     */
    val currentPlay: MutableLiveData<ICurtainPlay> = MutableLiveData()
    /**
     * Maps a level to the play now showing on it, and a level's presence here is what makes
     * tryPlay hold the rest of that level's queue back.
     */
    private val playStatusMap = LinkedHashMap<Int, WeakReference<ICurtainPlay>>()
    /**
     * Maps a level to its waiting plays; ordering comes from ICurtainPlay.compareTo, so the
     * smallest getPriority sits at the head and is polled first.
     */
    private val playQueueMap = LinkedHashMap<Int, PriorityBlockingQueue<ICurtainPlay>>()
    /**
     * Holds only the main-thread hops made by startPlay; the timers live in the two maps below, so
     * clearing this does not stop them.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Written by lifecycle callbacks on the main thread and read from io timer threads, hence
     * volatile.
     */
    @Volatile
    internal var isStop = false

    // Concurrent, as timer callbacks on io threads change them while the main thread does too.
    internal val timeOutDisposableMap = ConcurrentHashMap<Int, Disposable>()
    /**
     * Keyed by level, this holds a pending five-second wait for a play polled while stopped; while
     * a key is present, tryPlay leaves that level's queue alone.
     */
    internal val invisibleDisposableMap = ConcurrentHashMap<Int, Disposable>()

    /**
     * The activity last handed to get(), whose content frame the plays are shown on.
     */
    private var activity = WeakReference<FragmentActivity>(null)

    companion object {
        const val TAG = "CurtainPlay"

        @JvmStatic
        fun get(activity: FragmentActivity?): CurtainPlayMaster? {
            // Scoped to the activity, so callers passing the same activity share one master and
            // its queues.
            // The master follows the activity's lifecycle, so that isStop tracks it.
            return if (activity == null) null else ViewModelProviders.of(activity)[CurtainPlayMaster::class.java].apply {
                // Overwritten on every call, so plays are shown on the activity most recently
                // passed in.
                this.activity = WeakReference(activity)
                // An observer added to a stopped activity never gets ON_STOP, so start from its state.
                isStop = !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                // Called on every get(); the lifecycle registry keeps a single entry per observer,
                // so repeat calls add no second callback.
                activity.lifecycle.addObserver(this)
            }
        }
    }


    /**
     * 请求播放
     */
    fun requestPlay(play: ICurtainPlay) {
        MLog.info(TAG, "receive  request play info = ${play.name()}")
        // Offered before tryPlay, so a new play can still be picked on this very call: with a
        // priority-3 play queued and a priority-1 play arriving on an idle level, the priority-1
        // play starts.
        getPriorityBlockingQueue(play.playOnLevelNumber().level).offer(play)
        tryPlay(play.playOnLevelNumber().level)
    }

    private fun getPriorityBlockingQueue(level: Int): PriorityBlockingQueue<ICurtainPlay> {
        return synchronized(playQueueMap) {
            // Get-or-create under the map lock, so concurrent callers for one level always share a
            // single queue.
            playQueueMap.get(level) ?: PriorityBlockingQueue<ICurtainPlay>(10).apply { playQueueMap.put(level, this) }
        }
    }

    /**
     * 请求结束播放
     */
    fun requestPlayEnd(play: ICurtainPlay) {
        MLog.info(TAG, "receive end notify of play = ${play.name()}")
        // Only the play now showing on its level can end it; calling this for a play that is still
        // queued changes nothing, and that play stays in the queue.
        if (checkPlayStatusTarget(play)) {//检查play是否处于播放状态
            // 清除定时器
            val disposable = timeOutDisposableMap.remove(play.playOnLevelNumber().level)
            if (disposable != null) {
                MLog.info(TAG, "timeOutDisposableMap# dispose of level = ${play.playOnLevelNumber().level}")
                disposable.dispose()
            }

            play.endPlay()//结束
            removePlayStatus(play.playOnLevelNumber().level)//清除播放状态
            tryPlay(play.playOnLevelNumber().level)//尝试播放下一个
        }
    }


    private fun removePlayStatus(level: Int) {
        synchronized(playStatusMap) {
            playStatusMap.remove(level)
        }

    }

    private fun containsPlayStatus(level: Int): Boolean {
        synchronized(playStatusMap) {
            return playStatusMap.containsKey(level)
        }
    }

    /**
     * Matches by ==, so the implementation's equals decides; a collected weak reference never
     * matches.
     */
    private fun checkPlayStatusTarget(curtainPlay: ICurtainPlay): Boolean {
        synchronized(playStatusMap) {
            val ref = playStatusMap.get(curtainPlay.playOnLevelNumber().level)
            val play = ref?.get()
            return play != null && play == curtainPlay
        }
    }

    private fun getPlayStatusTarget(level: Int): ICurtainPlay? {
        synchronized(playStatusMap) {
            return playStatusMap.get(level)?.get()
        }
    }

    private fun updatePlayStatus(level: Int, play: ICurtainPlay) {
        synchronized(playStatusMap) {
            playStatusMap.set(level, WeakReference(play))
        }
    }

    /**
     * 检查播放状态，尝试播放队列中的下一个
     */
    internal fun tryPlay(level: Int) {
        MLog.info(TAG, "tryPlay# be call")
        val priorityBlockingQueue = getPriorityBlockingQueue(level)
        // Locking the queue serializes tryPlay for one level across main, io timer and requestPlay
        // threads, and startPlay marks the level busy before the lock is released.
        synchronized(priorityBlockingQueue) {
            MLog.info(TAG, "tryPlay# be call, start check")
            val head = priorityBlockingQueue.peek()
            if (head != null) {
                // One play per level: a showing play keeps the rest of its level queued until its
                // end or timeout calls tryPlay.
                if (containsPlayStatus(head.playOnLevelNumber().level)) {//正在播放
                    MLog.info(TAG, "play level=${head.playOnLevelNumber().level} is plaing")
                    return
                }
                if (invisibleDisposableMap.containsKey(head.playOnLevelNumber().level)) {
                    //正在准备下一个
                    MLog.info(TAG, "tryPlay# play=${head.name()} has checking about invisible")
                    return
                }
                // Polled only after both guards pass, so a play leaves the queue exactly when it
                // is about to start, wait or be dropped.
                val play = priorityBlockingQueue.poll()

                MLog.info(TAG, "tryPlay# play=${play.name()}, isStop: $isStop, isCanPlay: ${play.canPlay()}")
                if (!play.canPlay()) {//不符合播放要求则跳过
                    // A play that refuses is dropped, not requeued; the recursive call re-enters
                    // this same monitor and examines the next head.
                    tryPlay(play.playOnLevelNumber().level)
                    return
                }
                // For example, with the activity stopped, play A is polled, a five-second io timer
                // is stored under its level and tryPlay returns. Later calls hit the invisible
                // check and wait. When the timer fires, it removes the key and then ends A as
                // invisible if still stopped, or starts it otherwise.
                if (isStop) {
                    //延迟一段时间
                    val timer = Single.timer(5, TimeUnit.SECONDS, Schedulers.io())
                            .subscribe(Consumer {
                                invisibleDisposableMap.remove(play.playOnLevelNumber().level)
                                if (isStop) {//退出前台结束播放
                                    play.endPlayWithInvisible()
                                    tryPlay(play.playOnLevelNumber().level)
                                } else {
                                    startPlay(play)
                                }
                            }, Consumer {
                                MLog.error(TAG, "tryPlay# timer", it)
                                tryPlay(play.playOnLevelNumber().level)
                            })
                    invisibleDisposableMap.put(play.playOnLevelNumber().level, timer)
                } else {
                    //直接开始
                    startPlay(play)
                }
            }
        }
    }

    internal fun startPlay(curtainPlay: ICurtainPlay) {
        MLog.info(TAG, "tryPlay# prePlay play=${curtainPlay.name()}")
        // prePlay and the status write run on the caller's thread, under the queue lock when
        // reached from tryPlay, before any view work.
        curtainPlay.prePlay() //首先调用

        // Marked as playing before the main-thread hop, so tryPlay calls arriving meanwhile
        // already see this level as busy.
        updatePlayStatus(curtainPlay.playOnLevelNumber().level, curtainPlay)//保存在播放

        compositeDisposable.add(Single.just(curtainPlay)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<ICurtainPlay> {
                    override fun accept(t: ICurtainPlay) {
                        //获取FrameLayout
                        //setContentView时，移除后会添加
                        //如果之前添加的View under此添加的View，则在播放完成前将一直不显示
                        //为了解决此问题
                        //如果存在需要移除此View，则移除并记录，并在结束时回复记录的View
                        //如果当前的View是此显示View，则不需要处理
                        currentPlay.value = t
                        val curtainLayoutFrame = t.curtainLayoutFrame()

                        val rootFrameLayout = curtainLayoutFrame.first
                        val curtainFrameLayout = curtainLayoutFrame.second

                        // A null curtain frame means a frame tagged with this level is already
                        // under the root, so nothing is added; in both branches the play receives
                        // the root frame, not the curtain frame.
                        if (curtainFrameLayout == null) {//已经在显示View中，不用处理
                            t.startPlay(rootFrameLayout)
                        } else {
                            rootFrameLayout.addView(curtainFrameLayout)
                            t.startPlay(rootFrameLayout)
                        }

                        //设置定时器
                        val timer = Single.timer(t.maxPlayTime().toLong(), TimeUnit.SECONDS, Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(Consumer {
                                    // Runs maxPlayTime seconds after the view work (ten by
                                    // default), on the main thread; removing the entry first stops
                                    // requestPlayEnd from disposing a timer that has already
                                    // fired.
                                    timeOutDisposableMap.remove(t.playOnLevelNumber().level)
                                    t.endPlayWithPlayDurationOfTimeOut()

                                    // Only a curtain frame this play added is taken off; a frame
                                    // that was already under the root stays.
                                    if (curtainFrameLayout != null) {
                                        rootFrameLayout.removeView(curtainFrameLayout)
                                    }
                                    removePlayStatus(t.playOnLevelNumber().level)
                                    tryPlay(t.playOnLevelNumber().level)
                                }, Consumer {
                                    MLog.error(TAG, "prePlay# timer", it)
                                    tryPlay(t.playOnLevelNumber().level)
                                })
                        timeOutDisposableMap.put(t.playOnLevelNumber().level, timer)
                    }
                }, Consumer {
                    MLog.error(TAG, "tryPlay# error play=${curtainPlay.name()}", it)
                    tryPlay(curtainPlay.playOnLevelNumber().level)
                }))
    }

    /**
     * The activity's content frame, and a new curtain FrameLayout tagged with this play's level to
     * attach to it, or null when one with that tag is on the frame already.
     */
    private fun ICurtainPlay.curtainLayoutFrame(): Pair<FrameLayout, FrameLayout?> {
        // Both non-null assertions throw if the activity has been collected or has no content
        // frame.
        val root = activity.get()!!.findViewById<FrameLayout>(android.R.id.content)!!
        val level = playOnLevelNumber()
        // The tag is the PlayLevel value itself, and findViewWithTag matches it with equals, so a
        // level's existing frame is reused rather than duplicated.
        val curtain = if (root.findViewWithTag<FrameLayout>(level) != null) null else FrameLayout(root.context).apply { tag = level }
        return Pair(root, curtain)
    }

    /**
     * 前台
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        MLog.info(TAG, "onStart")
        // Queued plays are not pushed here; waiting plays pick this up when their five-second
        // timer fires.
        isStop = false
    }

    /**
     * 前台
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        MLog.info(TAG, "onResume")
    }

    /**
     * 可见
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        MLog.info(TAG, "onPause")

    }

    /**
     * 非前台
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        MLog.info(TAG, "onStop")
        // Only plays polled after this point take the delayed path; one already showing keeps
        // running until its end or timeout.
        isStop = true
    }

    override fun onCleared() {
        super.onCleared()
        // Queued plays are dropped without any end callback, and every pending timer is disposed
        // so none fires into the cleared master.
        compositeDisposable.clear()
        playQueueMap.clear()
        playStatusMap.clear()

        isStop = false
        timeOutDisposableMap.forEach { it.value.dispose() }
        timeOutDisposableMap.clear()

        invisibleDisposableMap.forEach { it.value.dispose() }
        invisibleDisposableMap.clear()
    }
}
