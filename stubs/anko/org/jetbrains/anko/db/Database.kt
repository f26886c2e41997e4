/*
 * Stand-in for Anko's SQLite helpers (org.jetbrains.anko.db), which no registry serves (see
 * README): only the members that this app calls, doing their work on Android's own classes.
 */
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** An SQLiteOpenHelper whose database is opened for each use and closed after it. */
abstract class ManagedSQLiteOpenHelper(ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int)
    : SQLiteOpenHelper(ctx, name, factory, version) {

    @Synchronized
    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return writableDatabase.f()
        } finally {
            close()
        }
    }
}

/** A column's type as written in CREATE TABLE. */
class SqlType private constructor(val definition: String) {
    companion object {
        fun create(definition: String) = SqlType(definition)
    }
}

val INTEGER = SqlType.create("INTEGER")
val TEXT = SqlType.create("TEXT")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean, vararg columns: Pair<String, SqlType>) {
    val ifNot = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL("CREATE TABLE $ifNot`$tableName`(" + columns.joinToString { "`${it.first}` ${it.second.definition}" } + ")")
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean) {
    execSQL("DROP TABLE " + (if (ifExists) "IF EXISTS " else "") + "`$tableName`")
}

/** Inserts one row; returns its row id, or -1 when the insert fails. */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long {
    val row = ContentValues()
    for ((column, value) in values) {
        when (value) {
            null -> row.putNull(column)
            is Boolean -> row.put(column, value)
            else -> row.put(column, value.toString())
        }
    }
    return insert(tableName, null, row)
}
