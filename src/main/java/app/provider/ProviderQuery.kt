/*
 * Queries a content provider by uri and releases the connection on close.
 */
package app.provider

import android.database.Cursor
import android.net.Uri

interface ProviderQuery {
    fun query(args: Uri, projection: Array<String?>?, selectionArgs: Array<String?>?): Cursor?

    fun close()
}
