package app.installer

/**
 * Holds one installer session's event data; status, label and icon may each be null.
 */
class PackageRecord(
    val sessionId: Int,
    val status: DownloadStatus?,
    val packageName: String,
    val label: CharSequence?,
    val icon: ByteArray?,
    val progress: Float,
    val promises: Array<PendingApp>,
)
