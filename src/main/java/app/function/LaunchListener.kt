package app.function

/**
 * A three-argument function, such as (viewId, displayId, packageName) when a view's display is
 * ready.
 */
interface LaunchListener : (Any?, Any?, Any?) -> Any?
