/*
 * Exercises the curtain-play scheduler under Robolectric, using an activity that setUp has already
 * started and resumed. Each test requests Play instances against that activity, drains the main
 * looper with idle(), and then compares the shared log of callbacks with the expected order. Tests
 * that depend on time swap RxJava's io scheduler for a TestScheduler, and tearDown resets the
 * plugins so the swap never carries into the next test.
 */
package com.yy.mobile.ui.curtain

import android.arch.lifecycle.Observer
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.yy.mobile.ui.curtain.ICurtainPlay.PlayLevel
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CurtainPlayMasterTest {
    /**
     * JUnit builds a new instance for each test, so every test starts with an empty log.
     */
    private val log = mutableListOf<String>()
    private lateinit var controller: ActivityController<FragmentActivity>
    private val activity get() = controller.get()
    /**
     * The activity's content frame is where plays are expected to attach; the !! fails at once if
     * it is absent.
     */
    private val content get() = activity.findViewById<FrameLayout>(android.R.id.content)!!

    /**
     * An inner class so every callback can append to the shared log and compare containers with
     * content; the defaults give priority 0, the TOP level, playable and a 10-second limit.
     */
    inner class Play(
        private val name: String,
        private val priority: Int = 0,
        private val level: PlayLevel = PlayLevel.TOP,
        private val can: Boolean = true,
        private val seconds: Int = 10
    ) : ICurtainPlay {
        var view: TextView? = null
        override fun name() = name
        override fun playOnLevelNumber() = level
        override fun canPlay() = can
        override fun prePlay() { log += "pre $name" }
        override fun startPlay(container: FrameLayout) {
            assertSame(content, container)
            log += "start $name"
            view = TextView(container.context).also { container.addView(it) }
        }
        override fun endPlay() { log += "end $name" }
        override fun endPlayWithInvisible() { log += "invisible $name" }
        override fun endPlayWithPlayDurationOfTimeOut() {
            // The log line records whether the timeout callback ran on the main looper, which the
            // timeout test expects to be true.
            log += "timeout $name on main ${Looper.myLooper() == Looper.getMainLooper()}"
        }
        override fun getPriority() = priority
        override fun maxPlayTime() = seconds
    }

    @Before
    fun setUp() {
        controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    /**
     * Requests and ends are only seen in the log after the main looper's queued tasks have been
     * run here.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun request(vararg plays: Play) {
        plays.forEach { it.requestSelfPlay(activity) }
        idle()
    }

    private fun end(play: Play) {
        play.requestSelfPlayEnd(activity)
        idle()
    }

    /**
     * Schedulers.io() now returns this scheduler, whose clock only moves through advanceTimeBy.
     */
    private fun ioTestScheduler() = TestScheduler().also { io -> RxJavaPlugins.setIoSchedulerHandler { io } }

    @Test
    fun requestedPlayStartsOnTheContentFrameAndShows() {
        val a = Play("a")
        request(a)
        assertEquals(listOf("pre a", "start a"), log)
        assertSame(content, a.view!!.parent)
        assertTrue(a.view!!.isShown)
    }

    /**
     * x (priority 5) is requested first and takes TOP, c (3) and b (1) wait, and m starts at once
     * on MIDDLE; when x ends, b runs before c, so the lower number goes first.
     */
    @Test
    fun busyLevelQueuesByPriorityWhileOtherLevelStartsAtOnce() {
        val x = Play("x", 5)
        val b = Play("b", 1)
        request(x, Play("c", 3), b, Play("m", 9, PlayLevel.MIDDLE))
        assertEquals(listOf("pre x", "pre m", "start x", "start m"), log)
        end(x)
        end(b)
        assertEquals(listOf("pre x", "pre m", "start x", "start m", "end x", "pre b", "start b", "end b", "pre c", "start c"), log)
    }

    @Test
    fun playThatCannotPlayIsDropped() {
        val x = Play("x")
        request(x, Play("n", 1, can = false), Play("y", 2))
        end(x)
        assertEquals(listOf("pre x", "start x", "end x", "pre y", "start y"), log)
    }

    /**
     * Ending y, which is only queued, and calls made with a null activity leave the log unchanged.
     */
    @Test
    fun endOnlyActsOnTheShowingPlayAndAnActivity() {
        val x = Play("x")
        val y = Play("y", 1)
        request(x, y)
        end(y)
        x.requestSelfPlayEnd(null)
        Play("z").requestSelfPlay(null)
        idle()
        assertEquals(listOf("pre x", "start x"), log)
        end(x)
        assertEquals(listOf("pre x", "start x", "end x", "pre y", "start y"), log)
    }

    /**
     * While stopped, a ends invisible at 5 s and b at 10 s, so the queue is drained one play every
     * five seconds.
     */
    @Test
    fun playRequestedWhileStoppedEndsInvisibleAfterFiveSeconds() {
        val io = ioTestScheduler()
        controller.pause().stop()
        request(Play("a"), Play("b", 1))
        io.advanceTimeBy(4, TimeUnit.SECONDS)
        assertEquals(listOf<String>(), log)
        io.advanceTimeBy(1, TimeUnit.SECONDS)
        assertEquals(listOf("invisible a"), log)
        io.advanceTimeBy(5, TimeUnit.SECONDS)
        assertEquals(listOf("invisible a", "invisible b"), log)
    }

    /**
     * Resuming at 2 s does nothing by itself; a starts only when the 5-second check fires, 3 s
     * later.
     */
    @Test
    fun playRequestedWhileStoppedStartsWhenActivityIsBackWithinFiveSeconds() {
        val io = ioTestScheduler()
        controller.pause().stop()
        request(Play("a"))
        io.advanceTimeBy(2, TimeUnit.SECONDS)
        controller.start().resume()
        idle()
        assertEquals(listOf<String>(), log)
        io.advanceTimeBy(3, TimeUnit.SECONDS)
        idle()
        assertEquals(listOf("pre a", "start a"), log)
    }

    /**
     * After destroy, b never starts and 30 s of timers add nothing to the log.
     */
    @Test
    fun destroyClearsTimersAndQueues() {
        val io = ioTestScheduler()
        request(Play("a"), Play("b"))
        controller.pause().stop().destroy()
        io.advanceTimeBy(30, TimeUnit.SECONDS)
        idle()
        assertEquals(listOf("pre a", "start a"), log)
    }

    /**
     * No TestScheduler is installed here, so the 1-second limit runs in real time and the loop
     * polls for up to 5 s.
     */
    @Test
    fun timedOutPlayIsEndedOnMainThreadAndFreesItsLevel() {
        request(Play("a", seconds = 1), Play("b", seconds = 1))
        val curtain = content.findViewWithTag<View>(PlayLevel.TOP)
        val deadline = System.currentTimeMillis() + 5000
        while ("start b" !in log && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle()
        }
        assertEquals(listOf("pre a", "start a", "timeout a on main true", "pre b", "start b"), log)
        // The view that carried the TOP tag before the timeout has been detached from content.
        assertNull(curtain.parent)
    }

    @Test
    fun currentPlayFollowsEachStartingPlay() {
        val seen = mutableListOf<ICurtainPlay?>()
        // observeForever needs no lifecycle owner; seen gets each value the LiveData delivers.
        CurtainPlayMaster.get(activity)!!.currentPlay.observeForever(Observer { seen += it })
        val a = Play("a")
        val b = Play("b")
        request(a, b)
        end(a)
        // Exactly a then b is expected, with nothing delivered in between.
        assertEquals(listOf(a, b), seen)
    }
}
