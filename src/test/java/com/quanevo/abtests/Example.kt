/*
 * Walks through the host app's two uses in one run. It reads test_group once initClass reports
 * that it is done. It then inserts, queries, updates and deletes one row of the
 * SharedStorageProvider table through the application's ContentResolver, printing each result.
 */
package com.quanevo.abtests

import android.content.ContentValues
import android.net.Uri
import com.quanevo.bfg.placeholder.sharedStorage.SharedStorageProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The host app's part, run by the README's example command; not part of the test run.
@RunWith(RobolectricTestRunner::class)
class Example {

    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    /**
     * Builds one entry per row by moving the cursor before reading columns 0 and 1, which are _key
     * and _value in projection order; use closes the cursor afterwards.
     */
    private fun query(uri: Uri) = resolver.query(uri, arrayOf("_key", "_value"), null, null, null)!!.use {
        println("query $uri: " + List(it.count) { _ -> it.moveToNext(); it.getString(0) + " = " + it.getString(1) })
    }

    @Test
    fun run() {
        abtestsClass.initClass { println("test_group = " + abtestsClass.getValue("test_group")) }

        val values = ContentValues().apply { put("_key", "greeting"); put("_value", "hello") }
        val row = resolver.insert(SharedStorageProvider.CONTENT_URI, values)!!
        println("inserted: $row")
        query(row)
        values.put("_value", "bye")
        println("updated: " + resolver.update(row, values, null, null))
        query(SharedStorageProvider.CONTENT_URI)
        println("deleted: " + resolver.delete(row, null, null))
        query(SharedStorageProvider.CONTENT_URI)
    }
}
