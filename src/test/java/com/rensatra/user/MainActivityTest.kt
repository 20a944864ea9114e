/*
 * Checks what MainActivity logs under NewRendererLog: after setup the latest renderer is logged,
 * and a direct LEGACY callback then logs the legacy one, in that order.
 */
package com.rensatra.user

import com.google.android.gms.maps.MapsInitializer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startLogsTheRendererThatComesBack() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Calls the callback directly, as the Maps initializer would when it reports LEGACY.
        activity.onMapsSdkInitialized(MapsInitializer.Renderer.LEGACY)

        assertEquals(
            listOf("The latest version of the renderer is used.", "The legacy version of the renderer is used."),
            ShadowLog.getLogsForTag("NewRendererLog").map { it.msg }
        )
    }
}
