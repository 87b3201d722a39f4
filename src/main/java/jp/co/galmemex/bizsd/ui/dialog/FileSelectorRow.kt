/*
 * Holds one file-list entry, where a null file marks the ../ row.
 */
package jp.co.galmemex.bizsd.ui.dialog

import java.io.File

class FileSelectorRow(file: File?) {
    val file: File? = file
}
