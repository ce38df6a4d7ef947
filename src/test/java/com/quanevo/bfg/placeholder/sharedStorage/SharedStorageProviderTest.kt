/*
 * Exercises SharedStorageProvider through the application's ContentResolver. Its table has _key
 * and _value columns and is addressed as CONTENT_URI for all rows, or with a key appended for one
 * row. Helpers build row URIs and ContentValues, insert by key and read back _value. Each test
 * checks return values, row counts and the IllegalArgumentException thrown for wrong URIs or
 * columns.
 */
package com.quanevo.bfg.placeholder.sharedStorage

import android.content.ContentValues
import android.net.Uri
import com.quanevo.bfg.placeholder.sharedStorage.SharedStorageProvider.staticFields.AUTHORITY
import com.quanevo.bfg.placeholder.sharedStorage.SharedStorageProvider.staticFields.CONTENT_URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedStorageProviderTest {

    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    /**
     * A row URI is the table URI with the key as its last path segment, which is the form insert
     * returns.
     */
    private fun row(key: String) = Uri.withAppendedPath(CONTENT_URI, key)

    private fun value(value: String) = ContentValues().apply { put("_value", value) }

    private fun put(key: String, value: String) = resolver.insert(CONTENT_URI, value(value).apply { put("_key", key) })!!

    /**
     * Reads only _value, in cursor order, and that order is fixed only where sortOrder is given.
     */
    private fun values(uri: Uri, selection: String? = null, args: Array<String>? = null, sortOrder: String? = null) =
        resolver.query(uri, arrayOf("_value"), selection, args, sortOrder)!!.use { c ->
            List(c.count) { c.moveToNext(); c.getString(0) }
        }

    @Test
    fun insertReturnsTheRowsUriAndReplacesAnExistingKey() {
        val uri = put("a", "1")
        assertEquals(row("a"), uri)
        assertEquals(listOf("1"), values(uri))
        // An existing key is replaced, not duplicated, so the table still holds one row.
        put("a", "2")
        assertEquals(listOf("2"), values(CONTENT_URI))
    }

    @Test
    fun queryUsesSelectionAndSortOrder() {
        put("a", "1"); put("b", "3"); put("c", "2")
        // Of 1, 3 and 2, only 3 and 2 exceed 1, and they are listed in descending order.
        assertEquals(listOf("3", "2"), values(CONTENT_URI, "_value > ?", arrayOf("1"), "_value DESC"))
        // On a row URI the selection also applies: b holds 3, so _value = 1 matches nothing.
        assertEquals(listOf<String>(), values(row("b"), "_value = ?", arrayOf("1")))
        assertEquals(listOf("3"), values(row("b"), "_value = ?", arrayOf("3")))
    }

    @Test
    fun updateByKeyWithAndWithoutSelectionAndOfTheWholeTable() {
        put("a", "1"); put("b", "2")
        assertEquals(1, resolver.update(row("a"), value("x"), null, null))
        // Update follows the same rule: b holds 2, so _value = 1 updates no rows.
        assertEquals(0, resolver.update(row("b"), value("x"), "_value = ?", arrayOf("1")))
        assertEquals(1, resolver.update(row("b"), value("y"), "_value = ?", arrayOf("2")))
        assertEquals(listOf("x", "y"), values(CONTENT_URI, sortOrder = "_key"))
        // With no key and no selection, every row is updated, here both.
        assertEquals(2, resolver.update(CONTENT_URI, value("z"), null, null))
        assertEquals(listOf("z", "z"), values(CONTENT_URI))
    }

    @Test
    fun deleteByKeyAndOfTheWholeTable() {
        put("a", "1"); put("b", "2"); put("c", "3")
        assertEquals(1, resolver.delete(row("a"), null, null))
        assertEquals(listOf("2", "3"), values(CONTENT_URI, sortOrder = "_key"))
        assertEquals(2, resolver.delete(CONTENT_URI, null, null))
        assertEquals(listOf<String>(), values(CONTENT_URI))
    }

    @Test
    fun getTypeGivesItemAndDirForms() {
        assertEquals("vnd.android.cursor.item/vnd.$AUTHORITY.shared_storage", resolver.getType(row("a")))
        assertEquals("vnd.android.cursor.dir/vnd.$AUTHORITY.shared_storage", resolver.getType(CONTENT_URI))
    }

    @Test
    fun mistakesAreRefused() {
        val foreign = Uri.parse("content://$AUTHORITY/other")
        // Insert is expected to accept only the table URI and only known columns.
        assertThrows(IllegalArgumentException::class.java) { resolver.insert(row("a"), value("2")) }
        assertThrows(IllegalArgumentException::class.java) { resolver.insert(CONTENT_URI, value("2").apply { put("no_such_column", "") }) }
        assertThrows(IllegalArgumentException::class.java) { resolver.update(foreign, value("2"), null, null) }
        assertThrows(IllegalArgumentException::class.java) { resolver.delete(foreign, null, null) }
        assertThrows(IllegalArgumentException::class.java) { resolver.query(CONTENT_URI, arrayOf("no_such_column"), null, null, null) }
    }
}
