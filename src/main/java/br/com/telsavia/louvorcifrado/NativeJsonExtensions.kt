/*
 * Lenient helpers for reading org.json: absent or blank values become null, and unusable array
 * entries are dropped instead of throwing.
 */
package br.com.telsavia.louvorcifrado

import org.json.JSONArray
import org.json.JSONObject

/**
 * A JSON null and a blank string both give null.
 */
internal fun JSONObject.nullableString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

internal fun JSONArray?.orEmpty(): JSONArray = this ?: JSONArray()

internal fun <T> JSONArray.mapObjects(block: (JSONObject) -> T): List<T> =
    List(length()) { index -> optJSONObject(index)?.let(block) }.filterNotNull()

internal fun JSONArray.mapStrings(): List<String> =
    List(length()) { index -> optString(index).takeIf { it.isNotBlank() } }.filterNotNull()
