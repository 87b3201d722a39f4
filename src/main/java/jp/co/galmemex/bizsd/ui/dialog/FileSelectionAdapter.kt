/*
 * Adapts a list of FileSelectorRow items for a list view, drawing each row with a directory or
 * file icon and a name taken from the row's file.
 */
package jp.co.galmemex.bizsd.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import jp.co.galmemex.bizsd.v1.R
import jp.co.galmemex.bizsd.v1.databinding.FileviewRowBinding

class FileSelectionAdapter(context: Context, textViewResourceId: Int, private val items: List<FileSelectorRow>) : ArrayAdapter<FileSelectorRow>(context, textViewResourceId, items) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row view is rebound instead of inflated again, so scrolling reuses existing
        // rows.
        val binding = if (convertView != null) {
            FileviewRowBinding.bind(convertView)
        } else {
            FileviewRowBinding.inflate(inflater)
        }
        val row = items[position]
        // A row without a file is drawn as the ../ entry with the directory icon, and the same
        // icon marks real directories.
        if (row.file == null || row.file!!.isDirectory) {
            binding.icon.setImageResource(R.drawable.fileview_directory)
        } else {
            binding.icon.setImageResource(R.drawable.fileview_file)
        }
        binding.txtName.text = row.file?.name ?: "../"
        return binding.root
    }

}
