// Stand-in for the Flutter engine's FlutterFragmentActivity. The engine is native and not served
// here, so this is a plain FragmentActivity that runs no Dart code.
package io.flutter.embedding.android

import androidx.fragment.app.FragmentActivity

open class FlutterFragmentActivity : FragmentActivity()
