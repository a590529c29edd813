/*
 * parse reads one JSON value with JSONTokener and converts it through toValue; a parse failure or
 * trailing text such as "42 x" returns the input string unchanged.
 */
package app.util

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Turns a line of text into the value it spells in JSON, as maps, lists and plain values;
 * text that is not JSON stays the text.
 */
object ValueParser {
    @JvmStatic
    fun parse(text: String): Any? = try {
        val tokener = JSONTokener(text)
        val value = tokener.nextValue()
        // Only a line that is one JSON value as a whole is taken as JSON.
        if (tokener.nextClean() == 0.toChar()) toValue(value) else text
    } catch (_: Exception) {
        text
    }

    /**
     * Recursive, so nested values convert too: {"a":[1,null]} becomes a map from "a" to a list of
     * 1 and null.
     */
    private fun toValue(json: Any?): Any? = when (json) {
        is JSONObject -> json.keys().asSequence().associateWith { toValue(json.get(it)) }
        is JSONArray -> (0 until json.length()).map { toValue(json.get(it)) }
        JSONObject.NULL -> null
        else -> json
    }
}
