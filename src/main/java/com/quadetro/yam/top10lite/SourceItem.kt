/*
 * Holds one news source's name and id, along with the sources request URL, JSON key names and
 * preference keys.
 */
package com.quadetro.yam.top10lite

class SourceItem {
    var name: String? = null
    var id: String? = null

    override fun toString(): String {
        // name must be set before toString is called, because the cast fails on null.
        return name as String
    }

    companion object {
        /**
         * As a getter, this is rebuilt from NewsItem.API_ROOT on every read.
         */
        val GET_URL get() = "${NewsItem.API_ROOT}/v1/sources?language=en"
        val TAG_TITLE = "name"
        val TAG_ID = "id"
        val TAG_POSITION = "position"
        val TAG_JSON_ARRAY = "sources"
        val SOURCE_PREFERENCES = "source_preferences"
        val PRIMARY_SOURCE_NAME = "primary_source_name"
        // Primary source ID
        val PRIMARY_SOURCE_ID = "primary_source_id"
        val TYPE = 1
    }
}
