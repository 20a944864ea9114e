// Stand-in for the Google Maps SDK's MapsInitializer. On a device Google Play services picks the
// renderer; it is not here, so the callback gets the renderer asked for, or LEGACY when none is.
package com.google.android.gms.maps

import android.content.Context

object MapsInitializer {

    enum class Renderer { LATEST, LEGACY }

    /**
     * Returns nothing here, whereas the Maps SDK's initialize returns a status code.
     */
    @JvmStatic
    fun initialize(context: Context, preferredRenderer: Renderer?, callback: OnMapsSdkInitializedCallback?) {
        callback?.onMapsSdkInitialized(preferredRenderer ?: Renderer.LEGACY)
    }
}

fun interface OnMapsSdkInitializedCallback {
    fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer)
}
