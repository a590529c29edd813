/*
 * Wraps one package name; equality and hashing come from pkg alone.
 */
package app.installer

internal data class PackageInstallKey(val pkg: String)
