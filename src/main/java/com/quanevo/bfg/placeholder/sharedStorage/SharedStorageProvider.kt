/*
 * Exposes one SQLite key/value table through a ContentProvider, so callers read and write it by
 * URI. The UriMatcher splits URIs into two kinds: the whole table, and a single row named by its
 * _key in the last path segment. For a single row, query, update and delete add a `_key = ?`
 * condition. DBHelper creates the table on first open, and onCreate only builds the helper; each
 * operation then opens the writable database on demand. Writes notify the affected URI and queries
 * register for it, so observers of that URI are told of changes.
 */
package com.quanevo.bfg.placeholder.sharedStorage

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.util.Log

class SharedStorageProvider : ContentProvider() {

    /**
     * Column names used by the create statement, the query projection map and the where clauses.
     */
    object dbFields {
        val _key = "_key"
        val _value = "_value"
        val _updated = "_updated"
    }

    /**
     * Codes returned by sUriMatcher; any other URI matches NO_MATCH.
     */
    object requestType {
        const val WHOLE_TABLE = 1
        const val ROW_BY_KEY = 2
    }

    companion object staticFields {
        val m_dbName = "shared_storage"

        val m_dbVersion = 1

        /**
         * _key is the primary key, so each key has at most one row; _updated is filled by the
         * database only when a row is written without it.
         */
        val m_dbCreateQuery =
            "CREATE TABLE IF NOT EXISTS `${m_dbName}` (\n" +
                    "  `${dbFields._key}` varchar(255) primary key,\n" +
                    "  `${dbFields._value}` varchar(255),\n" +
                    "  `${dbFields._updated}` timestamp default current_timestamp\n" +
                    ");"

        /**
         * Fixed prefix plus the simple class name; URIs built with any other authority match
         * neither pattern.
         */
        val AUTHORITY: String = "com.quanevo.sl4.free2play." + SharedStorageProvider::class.simpleName

        fun fullContentPathFromAuthority(authority: String): String {
            return "content://" + authority + '/' + m_dbName
        }

        val CONTENT_STR = fullContentPathFromAuthority(AUTHORITY)

        val CONTENT_URI: Uri = Uri.parse(CONTENT_STR)
    }

    private val TAG = SharedStorageProvider::class.simpleName
    private var m_dbHelper: DBHelper? = null
    private var m_db: SQLiteDatabase? = null

    private val sUriMatcher = UriMatcher(UriMatcher.NO_MATCH)

    /**
     * `*` matches one path segment of any text, so ".../shared_storage/foo" is ROW_BY_KEY while
     * deeper paths match nothing.
     */
    init {
        sUriMatcher.addURI(AUTHORITY, m_dbName, requestType.WHOLE_TABLE)
        sUriMatcher.addURI(AUTHORITY, m_dbName + "/*", requestType.ROW_BY_KEY)
    }

    /**
     * For WHOLE_TABLE the caller's selection is used unchanged, so a null selection deletes every
     * row; returns the number deleted, or 0 without a helper.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        Log.d(TAG, "delete: $uri")

        var where: String? = selection
        var whereArgs: Array<String>? = selectionArgs
        when (sUriMatcher.match(uri)) {
            requestType.ROW_BY_KEY -> {
                Log.d(TAG, "ROW_BY_KEY")
                // The decoded last segment is the key.
                val rowKey = uri.lastPathSegment
                Log.d(TAG, "row id = $rowKey")
                // the row key is bound as an argument after the caller's own arguments
                if (selection.isNullOrEmpty()) {
                    where = dbFields._key + " = ?"
                    whereArgs = arrayOf(rowKey ?: "")
                } else {
                    where = selection + " AND " + dbFields._key + " = ?"
                    whereArgs = arrayOf(*(selectionArgs ?: emptyArray()), rowKey ?: "")
                }
            }
            requestType.WHOLE_TABLE -> {
                Log.d(TAG, "WHOLE_TABLE")
            }
            else -> throw IllegalArgumentException("Wrong URI: $uri")
        }
        // m_db is reassigned on every call and is not read between calls.
        m_db = m_dbHelper?.writableDatabase
        val cnt = m_db?.delete(m_dbName, where, whereArgs) ?: 0
        // Observers registered on this exact URI, or on one of its ancestors, are notified.
        context?.contentResolver?.notifyChange(uri, null)
        return cnt
    }

    /**
     * ROW_BY_KEY gives "vnd.android.cursor.item/vnd.<AUTHORITY>.shared_storage"; WHOLE_TABLE gives
     * the same with ".dir" in place of ".item"; any other URI gives null.
     */
    override fun getType(uri: Uri): String? {
        Log.d(TAG, "getType: $uri")

        val strStart = "vnd.android.cursor.item/vnd."
        val strType = "$strStart$AUTHORITY.$m_dbName"

        when (sUriMatcher.match(uri)) {
            requestType.ROW_BY_KEY -> {
                return strType
            }
            requestType.WHOLE_TABLE -> {
                return strType.replace(".item", ".dir", false)
            }
            else -> return null
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        Log.d(TAG, "insert: $uri")
        // Rows are added only through the table URI, because the key comes from the values, not
        // the path.
        if (sUriMatcher.match(uri) != requestType.WHOLE_TABLE) {
            throw IllegalArgumentException("Wrong URI: $uri");
        }

        m_db = m_dbHelper?.writableDatabase
        // replace() overwrites an existing row with the same _key instead of failing on the
        // primary-key conflict. It returns -1 when the write fails, and there may be no helper.
        m_db?.replace(m_dbName, null, values)?.takeIf { it != -1L } ?:
            throw IllegalArgumentException("Unable to insert into db: $uri")

        // The row's URI ends in its _key, which ROW_BY_KEY looks up.
        val c = Uri.withAppendedPath(CONTENT_URI, values?.getAsString(dbFields._key))
        context?.contentResolver?.notifyChange(c, null)
        return c;
    }

    /**
     * Returns false when there is no context; the database file is created or opened later, on
     * first use.
     */
    override fun onCreate(): Boolean {
        Log.d(TAG, "onCreate")
        val ctx = context ?: return false
        m_dbHelper = DBHelper(ctx)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        Log.d(TAG, "query: " + uri);

        // With a projection map set, only these three columns can be selected, and any other
        // requested column is rejected by the builder.
        val qb =  SQLiteQueryBuilder().apply {
            tables = m_dbName
            val projectionMap = HashMap<String, String>().apply {
                set(dbFields._key, dbFields._key)
                set(dbFields._value, dbFields._value)
                set(dbFields._updated, dbFields._updated)
            }
            setProjectionMap(projectionMap)
        }

        var where: String? = selection
        var whereArgs: Array<out String>? = selectionArgs

        // Unlike delete and update, an unmatched URI does not throw; it falls through and queries
        // the whole table with the caller's selection.
        when (sUriMatcher.match(uri)) {
            requestType.ROW_BY_KEY -> {
                Log.d(TAG, "ROW_BY_KEY")
                // the row key is bound as an argument after the caller's own arguments
                if (selection.isNullOrEmpty()) {
                    where = dbFields._key + " = ?"
                    whereArgs = arrayOf(uri.lastPathSegment ?: "")
                } else {
                    where = selection + " AND " + dbFields._key + " = ?"
                    whereArgs = arrayOf(*(selectionArgs ?: emptyArray()), uri.lastPathSegment ?: "")
                }
            }
            requestType.WHOLE_TABLE -> {
                Log.d(TAG, "WHOLE_TABLE")
            }
            else -> { }
        }
        m_db = m_dbHelper?.writableDatabase
        // No grouping or having clause; a null projection selects all mapped columns.
        val c = qb.query(m_db, projection, where, whereArgs, null, null, sortOrder)
        // The cursor is notified when notifyChange is later called for this URI, for example after
        // an insert or update.
        c.setNotificationUri(context?.contentResolver, uri)
        return c
    }

    /**
     * Same URI handling as delete: WHOLE_TABLE updates every row that the caller's selection
     * matches. Returns the count of updated rows, or 0 when there is no helper.
     */
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        Log.d(TAG, "update: $uri")

        var where: String? = selection
        var whereArgs: Array<out String>? = selectionArgs
        when (sUriMatcher.match(uri)) {
            requestType.ROW_BY_KEY -> {
                Log.d(TAG, "ROW_BY_KEY")
                val rowKey = uri.lastPathSegment
                Log.d(TAG, "row id = $rowKey")
                // the row key is bound as an argument after the caller's own arguments
                if (selection.isNullOrEmpty()) {
                    where = dbFields._key + " = ?"
                    whereArgs = arrayOf(rowKey ?: "")
                } else {
                    where = selection + " AND " + dbFields._key + " = ?"
                    whereArgs = arrayOf(*(selectionArgs ?: emptyArray()), rowKey ?: "")
                }
            }
            requestType.WHOLE_TABLE -> {
                Log.d(TAG, "WHOLE_TABLE")
            }
            else -> {
                throw IllegalArgumentException("Wrong URI: $uri")
            }
        }

        m_db = m_dbHelper?.writableDatabase
        val cnt = m_db?.update(m_dbName, values, where, whereArgs) ?: 0
        context?.contentResolver?.notifyChange(uri, null)
        return cnt
    }

    /**
     * Opens the shared_storage database at version 1 and runs the create statement when the file
     * is first made.
     */
    private class DBHelper(context: Context) :
        SQLiteOpenHelper(context, m_dbName, null, m_dbVersion) {

        override fun onCreate(db: SQLiteDatabase?) {
            db?.execSQL(m_dbCreateQuery)
        }

        /**
         * Raising m_dbVersion would leave the existing table as it is.
         */
        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            // do nothing
        }
    }
}
