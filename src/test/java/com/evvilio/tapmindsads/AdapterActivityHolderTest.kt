/*
 * Checks that AdapterActivityHolder follows activity lifecycle callbacks. getActivity returns the
 * resumed activity, and null once that activity pauses or is finishing. runWhenResumed defers an
 * action until the next resume. register has to be called before the lifecycle events the holder
 * should see.
 */
package com.evvilio.tapmindsads

import android.app.Activity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AdapterActivityHolderTest {

    @After
    fun unregister() {
        // The holder registers once per process; each test gets a new Application.
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(AdapterActivityHolder)
        // isRegistered is static, hence setBoolean with a null receiver.
        AdapterActivityHolder::class.java.getDeclaredField("isRegistered").apply { isAccessible = true }
            .setBoolean(null, false)
    }

    @Test
    fun tracksForegroundActivityAndRunsQueuedActionOnResume() {
        val controller = Robolectric.buildActivity(Activity::class.java)
        // Registered before create, so the holder sees every lifecycle event from the start.
        AdapterActivityHolder.register(controller.get())
        controller.create().start().resume()
        assertSame(controller.get(), AdapterActivityHolder.getActivity())

        controller.pause()
        assertNull(AdapterActivityHolder.getActivity())
        var runs = 0
        AdapterActivityHolder.runWhenResumed { runs++ }
        // Nothing is resumed, so the action waits in the queue.
        assertEquals(0, runs)

        controller.resume()
        // The queued action runs only after the main looper idles, and it runs exactly once.
        ShadowLooper.idleMainLooper()
        assertEquals(1, runs)
        controller.pause().stop().destroy()
        assertNull(AdapterActivityHolder.getActivity())
    }

    @Test
    fun anOlderActivityGoingAwayKeepsTheNewerOneAndAFinishingOneIsNone() {
        val first = Robolectric.buildActivity(Activity::class.java)
        AdapterActivityHolder.register(first.get())
        first.setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        first.pause().stop().destroy()
        // Destroying the older activity leaves the newer resumed one in place.
        assertSame(second.get(), AdapterActivityHolder.getActivity())

        second.get().finish()
        // finish() alone is enough for getActivity to return null.
        assertNull(AdapterActivityHolder.getActivity())
    }
}
