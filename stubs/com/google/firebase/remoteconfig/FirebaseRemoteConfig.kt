// Stand-in for the Remote Config SDK, which no registry here serves. Defaults come from an XML
// resource in the defaults format; fetch() reads a properties file at the URL in the system
// property remoteconfig.url and stores it; activate() makes the last fetched values active. All
// three sets live in the app's SharedPreferences, so they outlive the process.
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import org.xmlpull.v1.XmlPullParser
import java.io.IOException
import java.net.URL
import java.util.Properties

class FirebaseRemoteConfig(private val context: Context) {

    private fun store(name: String) = context.getSharedPreferences("remoteconfig_$name", Context.MODE_PRIVATE)

    private fun replace(name: String, values: Map<String, *>) = Task(
        store(name).edit().clear().apply { values.forEach { (k, v) -> putString(k, v.toString()) } }.commit()
    )

    fun setDefaultsAsync(resId: Int): Task {
        val defaults = HashMap<String, String>()
        var key = ""
        context.resources.getXml(resId).use { parser ->
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name) {
                    "key" -> key = parser.nextText()
                    "value" -> defaults[key] = parser.nextText()
                }
            }
        }
        return replace("defaults", defaults)
    }

    /**
     * Reads the URL on every call, unlike Remote Config, whose fetch() by default reuses values
     * fetched within the last twelve hours.
     */
    fun fetch(): Task {
        val values = Properties()
        try {
            URL(System.getProperty("remoteconfig.url")).openStream().use { values.load(it) }
        } catch (e: IOException) {
            return Task(false)
        }
        return replace("fetched", values.stringPropertyNames().associateWith(values::getProperty))
    }

    fun activate(): Task = replace("active", store("fetched").all)

    fun getString(key: String): String =
        store("active").getString(key, null) ?: store("defaults").getString(key, null) ?: ""
}
