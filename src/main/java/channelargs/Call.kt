/*
 * On a missing or null argument the result is already answered with an error, so a caller that
 * gets null must return without answering again.
 */
package channelargs

import app.installer.ErrorCode
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The argument under [key], or null after answering [result] with ErrorCode.NoRequiredParam when
 * the call lacks it.
 */
fun <T> MethodCall.call(result: MethodChannel.Result, key: String): T? {
    val value = argument<T>(key)
    if (value == null) {
        result.error(ErrorCode.NoRequiredParam.code, "required param \"$key\" is missing", null)
    }
    return value
}
