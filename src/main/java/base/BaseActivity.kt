/*
 * Gives SDK screens their layout and stores the application context in DataFactory before any
 * other setup.
 */
package base

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import core.DataFactory
import resources.R

/**
 * Base of the SDK's screens: shows the SDK layout and keeps the application context in DataFactory.
 */
open class BaseActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context is stored rather than the activity, so the shared static field
        // never keeps a finished screen alive.
        DataFactory.context = applicationContext
        setContentView(R.layout.activity_b2b_pg)
    }

    /** The DataFactory the activity was started with (extra "data_factory"), else a new one. */
    fun dataFactory(): DataFactory = intent.getParcelableExtra("data_factory") ?: DataFactory()
}
