/*
 * requestHomeRole returns nothing, so isHomeRoleHeld must be read for the outcome.
 */
package platform

/**
 * Asks for and reports the HOME role, which makes this app the default launcher.
 */
interface HomeRoleGate {
    val isHomeRoleHeld: Boolean

    fun requestHomeRole()
}
