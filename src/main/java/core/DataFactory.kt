/*
 * A Parcelable that carries no data: writing writes nothing and reading makes a fresh instance, so
 * every copy shares the companion's static values and context.
 */
package core

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

/**
 * Handed from screen to screen as the "data_factory" argument. The values it gives are held in its
 * companion, shared by every screen of the SDK.
 */
class DataFactory : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object {
        var context: Context? = null

        /**
         * Entries last for the whole process, across screens and activity instances.
         */
        private val values = HashMap<String, Any?>()

        fun set(key: String, value: Any?) {
            values[key] = value
        }

        fun get(key: String): Any? = values[key]

        @JvmField
        val CREATOR = object : Parcelable.Creator<DataFactory> {
            override fun createFromParcel(source: Parcel) = DataFactory()
            override fun newArray(size: Int) = arrayOfNulls<DataFactory>(size)
        }
    }
}
