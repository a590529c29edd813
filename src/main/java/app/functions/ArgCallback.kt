package app.functions

/**
 * A function of a String and an Int, such as a package name and the display it crashed on.
 */
interface ArgCallback : (String, Int) -> Any?
