/*
 * Pairs a component with its user so the two together can key a map, with equality and hash taken
 * over both fields.
 */
package app.installer

import android.content.ComponentName
import android.os.UserHandle
import java.util.Arrays

class ComponentKey(
    val componentName: ComponentName,
    val user: UserHandle,
) {
    /**
     * The hash is computed once at construction, which holds because both fields are read-only.
     */
    private val hash = Arrays.hashCode(
        arrayOf(
            componentName,
            user
        )
    )

    override fun equals(other: Any?): Boolean {
        return other is ComponentKey
                && componentName == other.componentName
                && user == other.user
    }

    override fun hashCode(): Int {
        return hash
    }

    override fun toString(): String {
        return "ComponentKey(componentName=$componentName, user=$user)"
    }
}
