package com.obtazo.rider

import org.json.JSONObject

/**
 * org.json's put with null removes the key; this writes an explicit JSON null instead.
 */
internal fun JSONObject.putNullable(key: String, value: Any?): JSONObject =
    if (value == null) put(key, JSONObject.NULL) else put(key, value)
