package com.evvilio.tapmindsads

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AdapterActivityHolderTest {

    @Test
    fun tracksForegroundActivityAndRunsQueuedActionOnResume() {
        val controller = Robolectric.buildActivity(Activity::class.java)
        AdapterActivityHolder.register(controller.get())
        controller.create().start().resume()
        assertSame(controller.get(), AdapterActivityHolder.getActivity())

        controller.pause()
        assertNull(AdapterActivityHolder.getActivity())
        var runs = 0
        AdapterActivityHolder.runWhenResumed { runs++ }
        assertEquals(0, runs)

        controller.resume()
        ShadowLooper.idleMainLooper()
        assertEquals(1, runs)
        controller.pause().stop().destroy()
        assertNull(AdapterActivityHolder.getActivity())
    }
}
