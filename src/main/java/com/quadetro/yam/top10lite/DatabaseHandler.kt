/*
 * Keeps saved news items in one SQLite table of title, url and image url, keyed by an integer id
 * the database assigns. SQLiteOpenHelper creates the table on first open and calls onUpgrade for
 * an older database, which adds the image column. Rows are identified by url: checkNewsItem tests
 * for one and deleteItem removes them. addNewsItem inserts without looking, so a url can be stored
 * twice unless checkNewsItem is asked first.
 */
package com.quadetro.yam.top10lite

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Database Handler class
 */
class DatabaseHandler(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {

        /**
         * Raising this past the stored version triggers onUpgrade, while fresh installs at this
         * version get the image column straight from onCreate.
         */
        private val DATABASE_VERSION = 2
        // Database Name
        private val DATABASE_NAME = "newsApp"
        // Saved items table name
        private val TABLE_SAVED_ITEMS = "saved"
        // Saved items table column names
        private val SAVED_KEY = "id"
        private val SAVED_TITLE = "name"
        private val SAVED_URL = "src_id"
        private val SAVED_IMAGE_URL = "img_url"
    }

    // Creating Tables
    override fun onCreate(db: SQLiteDatabase) {
        // The .plus chain binds to the literal before the + does, giving CREATE TABLE saved(id
        // INTEGER PRIMARY KEY,name TEXT,src_id TEXT,img_url TEXT), so id fills itself when an
        // insert omits it.
        val CREATE_SAVED_ITEMS_TABLE = "CREATE TABLE " + TABLE_SAVED_ITEMS + "(" + SAVED_KEY + " INTEGER PRIMARY KEY,"
                .plus(SAVED_TITLE).plus(" TEXT,").plus(SAVED_URL).plus(" TEXT,").plus(SAVED_IMAGE_URL).plus(" TEXT)")
        db.execSQL(CREATE_SAVED_ITEMS_TABLE)
    }

    // Upgrading database
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if(newVersion > oldVersion){
            db.execSQL("ALTER TABLE ".plus(TABLE_SAVED_ITEMS).plus(" ADD COLUMN ").plus(SAVED_IMAGE_URL).plus(" TEXT"))
        }
    }

    /**
     * Adding a news item into db
     */
    fun addNewsItem(newsItem: NewsItem) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(SAVED_TITLE, newsItem.title)
        values.put(SAVED_URL, newsItem.url)
        values.put(SAVED_IMAGE_URL, newsItem.imageUrl)
        // Inserting Row
        db.insert(TABLE_SAVED_ITEMS, null, values)
        db.close()
    }

    /**
     * To check if the item is already added in the db or not
     */
    fun checkNewsItem(url: String?): Boolean {
        // No saved row matches a missing url.
        if (url == null) return false
        val db = this.readableDatabase
        val cursor = db.query(TABLE_SAVED_ITEMS, arrayOf(SAVED_KEY, SAVED_TITLE,
                SAVED_URL), SAVED_URL + "=?", arrayOf(url),
                null, null, null, null)
        val count = cursor.count
        cursor.close()
        return count != 0
    }

    /**
     * Get all Saved Items
     */

    fun getSavedItems(): ArrayList<NewsItem> {
        val itemList = ArrayList<NewsItem>()
        val selectQuery = "SELECT  * FROM " + TABLE_SAVED_ITEMS
        val db = this.writableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val newsItem = NewsItem()
                // Columns are read by position in creation order: 1 is name, 2 is src_id and 3 is
                // img_url. A table with only three columns leaves imageUrl null.
                newsItem.title = cursor.getString(1)
                newsItem.url = cursor.getString(2)
                if(cursor.columnCount > 3){
                    newsItem.imageUrl = cursor.getString(3)
                }
                itemList.add(newsItem)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return itemList
    }

    /**
     * Deleting an item from the saved list
     */
    fun deleteItem(newsItem: NewsItem) {
        val db = this.writableDatabase
        // Removes every row holding this url, so stored duplicates go together.
        db.delete(TABLE_SAVED_ITEMS, SAVED_URL.plus(" = ?"),
                arrayOf(newsItem.url.toString())
        )
        db.close()
    }

    fun deleteAll(){
        val db = this.writableDatabase
        // With no where clause, every row is deleted.
        db.delete(TABLE_SAVED_ITEMS, null,
                null)
        db.close()
    }
}
