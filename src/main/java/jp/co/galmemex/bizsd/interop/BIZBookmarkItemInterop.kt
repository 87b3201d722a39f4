/*
 * Bookmark record pairing a server with a display title.
 */
package jp.co.galmemex.bizsd.interop

data class BIZBookmarkItemInterop(
    val server: String,
    val title: String
) {
    /**
     * An empty title shows only the server; "Main" with "srv" gives "Main\n  srv".
     */
    override fun toString(): String {
        if ( title.isEmpty() ) {
            return server
        }
        return "${title}\n  ${server}"
    }

}
