/*
 * Sort keys for downloads, labelled with fixed English strings rather than resources.
 */
package by.calritra.spotishkafly.data.preferences

enum class DownloadSortOption(val label: String) {
    DATE("Added"), TITLE("Title"), ARTIST("Artist")
}
