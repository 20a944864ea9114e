/*
 * Hosts the Flutter UI in a fragment-based activity and, on creation, asks the Maps SDK to
 * initialize with the latest renderer, then logs which renderer the SDK reports back.
 */
package com.rensatra.user

import android.os.Bundle
import android.util.Log
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import io.flutter.embedding.android.FlutterFragmentActivity

class MainActivity : FlutterFragmentActivity(), OnMapsSdkInitializedCallback {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Passing this activity as the callback routes the outcome to onMapsSdkInitialized below.
    // LATEST is only a request, so the SDK can still report LEGACY.
    MapsInitializer.initialize(
      applicationContext,
      MapsInitializer.Renderer.LATEST,
      this
    )
  }

  override fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer) {
    when (renderer) {
      MapsInitializer.Renderer.LATEST -> {
        // The latest version of the renderer is being used
        Log.d("NewRendererLog", "The latest version of the renderer is used.")
      }
      MapsInitializer.Renderer.LEGACY -> {
        // The legacy version of the renderer is being used
        Log.d("NewRendererLog", "The legacy version of the renderer is used.")
      }
    }
  }
}
