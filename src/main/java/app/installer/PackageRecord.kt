package app.installer

/**
 * Holds one package's data; header, label and iconData may each be null.
 */
class PackageRecord(
    val flags: Int,
    val header: DownloadStatus?,
    val packageName: String,
    val label: CharSequence?,
    val iconData: ByteArray?,
    val rating: Float,
    val promises: Array<ArtworkData>,
)
