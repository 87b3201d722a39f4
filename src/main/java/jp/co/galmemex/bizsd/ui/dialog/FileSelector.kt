/*
 * Shows a dialog for browsing storage and choosing a file or folder name, then reports the choice
 * through listener callbacks. Callers set the public properties and filter first, then call
 * create(), which builds the AlertDialog and layout, wires every handler and fills the list. Taps,
 * the back key, bookmarks and the filter spinner all change the shared _currentDir or the mask and
 * then call showCurrentDir, which rebuilds the list through getListFiles. On Android 11 and later,
 * listing tries DocumentFile tree URIs first and otherwise falls back to File.listFiles. binding
 * and dialog exist only after create(), so listing, filterSelection and onRequestPermission must
 * not run before it.
 */
package jp.co.galmemex.bizsd.ui.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.os.Environment
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.Pair
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile

import java.io.File
import java.io.IOException
import java.util.Collections

import jp.co.galmemex.bizsd.MainActivity
import jp.co.galmemex.bizsd.ShortcutActivity
import jp.co.galmemex.bizsd.interop.BIZAppShellInterop
import jp.co.galmemex.bizsd.util.BIZFileUtil.getDocumentRootPathFromTreeUri
import jp.co.galmemex.bizsd.util.BIZFileUtil.getFullPathFromTreeUri
import jp.co.galmemex.bizsd.util.BIZFileUtil.getTreeUriFromPath
import jp.co.galmemex.bizsd.util.BIZFileUtil.isDirectoryPermitted
import jp.co.galmemex.bizsd.v1.R
import jp.co.galmemex.bizsd.v1.databinding.FileviewSelectorBinding

/**
 * Whether permission is requested, and how, depends on whether m_context is a ShortcutActivity, a
 * MainActivity or some other Context.
 */
class FileSelector(private val m_context: Context) {
    interface OnFileSelectionListener {
        /**
         * Receives null when the dialog is cancelled by an outside touch or the Cancel button, and
         * the chosen File when OK is pressed.
         */
        fun onFileSelection(f: File?)
    }

    interface OnOverwriteConfirmListener {
        /**
         * Called instead of onFileSelection when OK picks a file that already exists and
         * isConfirmOverwrite is true, so the selection listener gets no call for that press.
         */
        fun onOverwriteConfirm(f: File)
    }

    /**
     * Assigned inside create(); reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var dialog: AlertDialog
        private set

    /**
     * Starts at "/" and is replaced by external storage in init when media is mounted; both
     * navigation and bookmarks overwrite it before the list is refreshed.
     */
    private var _currentDir: File = File("/")

    /**
     * Each pair holds a display name and its wildcard patterns, as produced by parseFilter;
     * _filterSelection is applied at create() only if it is a valid index.
     */
    private var _filter: List<Pair<String, Array<String>>>? = null
    private var _filterSelection = -1

    var title: String? = null
    var defaultFileName = ""
    var openText: String? = null
    /**
     * Appended after a dot when the typed name contains no dot, e.g. "notes" with "txt" becomes
     * "notes.txt"; an empty value turns this off.
     */
    var completionSuffix = ""

    /**
     * When false, files are left out of the list, the label reads as a folder name, OK is never
     * disabled, and every refresh clears the name field.
     */
    var isShowFile = true

    var onFileSelectionListener: OnFileSelectionListener? = null

    var onOverwriteConfirmListener: OnOverwriteConfirmListener? = null

    var isConfirmOverwrite = false

    /**
     * An empty message removes the message view from the layout at create().
     */
    var message = ""

    private lateinit var binding: FileviewSelectorBinding

    /**
     * Set by the OK handler to the resolved file and cleared by Cancel.
     */
    private var selectedFile: File? = null

    /**
     * Without mounted media the start directory stays "/".
     */
    init {
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            setCurrentDirectory(Environment.getExternalStorageDirectory())
        }
    }

    fun setTitle(resId: Int) {
        title = m_context.getString(resId)
    }

    /**
     * Reads the live spinner position, so it needs create() to have run.
     */
    val filterSelection: Int
        get() = binding.spnFilter.selectedItemPosition

    /**
     * The values are only stored here and take effect at the next create().
     */
    fun setFilter(filter: List<Pair<String, Array<String>>>?, defaultValue: Int) {
        _filter = filter
        _filterSelection = defaultValue
    }

    fun setCurrentDirectory(currentDirectory: String) {
        setCurrentDirectory(File(currentDirectory))
    }

    /**
     * A path that does not exist or is not a directory is ignored silently, and the previous
     * directory is kept.
     */
    fun setCurrentDirectory(currentDirectory: File) {
        if (currentDirectory.isDirectory) {
            _currentDir = currentDirectory
        }
    }

    fun setMessage(resId: Int) {
        message = m_context.getString(resId)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun create(): Boolean {
        val dialog = object : AlertDialog(m_context) {
            var mFileName: View? = null
            val mRect1 = Rect()
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                if (MotionEvent.ACTION_DOWN == event.action) {
                    if (null == mFileName) {
                        mFileName = findViewById(R.id.txtFilename) //?: For user to edit filename
                    }
                    if (true == mFileName?.getGlobalVisibleRect(mRect1)) {
                        mRect1.contains(event.x.toInt(), event.y.toInt())
                    }
                }
                // Every touch still goes through default dispatch, so this override never consumes
                // an event.
                return super.dispatchTouchEvent(event)
            }
        }
        (m_context as? AppCompatActivity)?.let { dialog.setOwnerActivity(it) }
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        // canceledOnTouchOutside is on, so tapping outside the dialog also reports null through
        // this path.
        dialog.setOnCancelListener {
            onFileSelectionListener?.onFileSelection(null)
        }

        dialog.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // FileSelectorRow(null) is the up row, so Back moves to the parent directory;
                    // returning true consumes the key, so Back never closes the dialog.
                    onShortSelect(FileSelectorRow(null))
                    return@setOnKeyListener true
                }
            }
            false
        }

        binding = FileviewSelectorBinding.inflate(LayoutInflater.from(m_context))
        dialog.setView(binding.root)

        if (null == title) {
            dialog.setTitle(R.string.open)
        } else {
            dialog.setTitle(title)
        }
        this.dialog = dialog

        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        // A result of 0 from isDirectoryPermitted leads to a request. For ShortcutActivity the
        // listing waits for that request, while for MainActivity a false return from the shell
        // lists the directory at once. Other contexts skip this block.
        if (m_context is ContextWrapper) {
            if (m_context is ShortcutActivity) {
                if (isDirectoryPermitted(
                        _currentDir,
                        m_context
                    ) == 0
                ) {
                    //?: Ask user directory permission
                    m_context.requestDirectoryPermissionForFileSelector(
                        _currentDir.absolutePath,
                        this
                    )
                } else {
                    //?: Show files in the directory
                    showCurrentDir(!isShowFile, true)
                }
            } else if (m_context is MainActivity) {
                if (isDirectoryPermitted(_currentDir, m_context) == 0) {
                    //?: Ask user directory permission
                    val shell: BIZAppShellInterop = m_context.execContainer.shell
                    if (!shell.requestDirectoryPermission(_currentDir.absolutePath, this)) {
                        //?: Show files in the directory
                        showCurrentDir(!isShowFile, true)
                    }
                } else {
                    //?: User granted directory permission before, show files in the directory
                    showCurrentDir(!isShowFile, true)
                }
            }
        }

        // The list is filled here in every case, replacing any adapter set above; it is rebuilt
        // again once the filter spinner reports its selection.
        val files = getListFiles(_currentDir)
        val adapter = FileSelectionAdapter(
            m_context, android.R.layout.simple_list_item_1, files
        )
        binding.fileView.adapter = adapter
        binding.fileView.setFooterDividersEnabled(true)

        binding.txtFilename.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // In file mode OK is disabled while the name is empty; folder mode leaves OK enabled
            // even with an empty name.
            override fun afterTextChanged(s: Editable) {
                if (isShowFile) {
                    //?: 空の場合はOKを無効化する
                    binding.btnOK.isEnabled = s.isNotEmpty()
                }
            }
        })

        // A short tap enters directories or the up row, and copies a file's name into the name
        // field.
        binding.fileView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, _, position, _ ->
                val item = parent.getItemAtPosition(position)
                onShortSelect(item as FileSelectorRow)
            }

        // Returning true consumes the long press, so the short-click handler does not also fire.
        binding.fileView.onItemLongClickListener =
            AdapterView.OnItemLongClickListener { parent, _, position, _ ->
                val item = parent.getItemAtPosition(position)
                onLongSelect(item as FileSelectorRow)
                true
            }

        binding.btnOK.setOnClickListener {
            // The typed name is resolved against the current directory, e.g. "a.txt" in /sdcard
            // gives /sdcard/a.txt.
            var selectedFile = File(_currentDir, binding.txtFilename.text.toString())
            // Only the final name is checked for a dot, so "archive.tar" is left unchanged even
            // when a suffix is set.
            if (selectedFile.name.indexOf('.') == -1 && completionSuffix.isNotEmpty()) {
                selectedFile = File(selectedFile.absolutePath + "." + completionSuffix)
            }

            this.selectedFile = selectedFile
            // Either listener runs before the dialog is dismissed below.
            if (selectedFile.exists() && isConfirmOverwrite) {
                onOverwriteConfirmListener?.onOverwriteConfirm(selectedFile)
            } else {
                onFileSelectionListener?.onFileSelection(selectedFile)
            }

            //?: 入力中の場合はソフトキーボードを隠す
            val service = m_context.getSystemService(Context.INPUT_METHOD_SERVICE)
            (service as InputMethodManager).hideSoftInputFromWindow(
                binding.txtCurdir.windowToken,
                InputMethodManager.SHOW_FORCED
            )
            // dismiss(), unlike cancel, does not fire the OnCancelListener, so the listener gets
            // exactly one callback.
            dialog.dismiss()
        }

        binding.btnCancel.setOnClickListener {
            // Cancel reports null in the same way as cancelling the dialog.
            selectedFile = null
            onFileSelectionListener?.onFileSelection(null)

            //?: 入力中の場合はソフトキーボードを隠す
            val service = m_context.getSystemService(Context.INPUT_METHOD_SERVICE)
            (service as InputMethodManager).hideSoftInputFromWindow(
                binding.txtCurdir.windowToken,
                InputMethodManager.SHOW_FORCED
            )
            dialog.dismiss()
        }

        binding.txtCurdir.text = _currentDir.absolutePath

        //?: set bookmarks
        run {
            // Position 0 is a title placeholder, and positions 2 and 3 exist only if
            // onFileSelectionListener was set before create().
            val spinner = binding.spnShortcut
            val adapter = ArrayAdapter<String>(m_context, android.R.layout.simple_spinner_item)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            adapter.add(m_context.getString(R.string.dir_selection_title))
            adapter.add(m_context.getString(R.string.dir_internal_storage))
            if (onFileSelectionListener != null) {
                adapter.add(m_context.getString(R.string.dir_public_root))
                adapter.add(m_context.getString(R.string.dir_private_root))
            }

            spinner.adapter = adapter
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Position 0 is ignored, so the spinner's initial selection and the reset done
                    // by showCurrentDir(clearBookmark = true) change nothing. A chosen bookmark
                    // refreshes with clearBookmark false, so its entry stays shown.
                    if (position != 0) {
                        _currentDir = when (position) {
                            1 -> Environment.getExternalStorageDirectory()
                            // The public root sits under the app's folder in external storage; the
                            // private root at 283 sits under the internal files directory.
                            2 -> File(
                                Environment.getExternalStorageDirectory(), "/Android/data/" +
                                    m_context.packageName + "/files/FileSystem/root"
                            )
                            3 -> File(m_context.filesDir.toString() + "/FileSystem/private_root")
                            else -> File("/")
                        }
                        showCurrentDir(!isShowFile, false)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }

        //?: set filter
        if (!_filter.isNullOrEmpty()) {
            run {
                val spinner = binding.spnFilter
                val adapter = ArrayAdapter<String>(m_context, android.R.layout.simple_spinner_item)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                for (i in _filter!!.indices) {
                    adapter.add(_filter!![i].first)
                }

                spinner.adapter = adapter
                spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // changing filter
                        showCurrentDir(!isShowFile, false)
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }

                // An out-of-range default leaves the spinner at its first entry.
                if ((_filterSelection >= 0) && (_filterSelection < _filter!!.size)) {
                    spinner.setSelection(_filterSelection)
                }
            }
        } else {
            (binding.spnFilter.parent as ViewGroup).removeView(binding.tlabel)
            (binding.spnFilter.parent as ViewGroup).removeView(binding.spnFilter)
        }

        if (null != openText) {
            binding.btnOK.text = openText
        } else {
            binding.btnOK.setText(R.string.open)
        }

        if (isShowFile) {
            binding.txtFilenameDesc.setText(R.string.filename)
        } else {
            binding.txtFilenameDesc.setText(R.string.foldername)
        }

        if (message.isNotEmpty()) {
            binding.txtMessage.text = message
        } else {
            (binding.txtMessage.parent as ViewGroup).removeView(binding.txtMessage)
        }

        // Setting the text fires the TextWatcher registered above, so an empty default name starts
        // file mode with OK disabled.
        binding.txtFilename.text = SpannableStringBuilder(defaultFileName)
        dialog.show()

        return true
    }

    /**
     * Rebuilds the adapter from _currentDir and refreshes the path label. Callers pass !isShowFile
     * as clearFileName, so folder mode drops a stale folder name after navigation. clearBookmark
     * resets the shortcut spinner to its ignored placeholder.
     */
    fun showCurrentDir(clearFileName: Boolean, clearBookmark: Boolean) {
        val files = getListFiles(_currentDir)
        val adapter = FileSelectionAdapter(
            m_context, android.R.layout.simple_list_item_1, files
        )
        binding.fileView.adapter = adapter

        if (clearFileName) {
            binding.txtFilename.text = SpannableStringBuilder("")
        }

        if (clearBookmark) {
            binding.spnShortcut.setSelection(0)
        }

        binding.txtCurdir.text = _currentDir.absolutePath
    }

    /**
     * A row with a null file is the up row; at the root parentFile is null, so the directory stays
     * "/". On Android 11 and later, when permission is missing, _currentDir is already changed but
     * the list and label still show the old directory until a refresh, e.g. through
     * onRequestPermission. Every Activity is a ContextWrapper, so the branches at 401 and 404
     * cover only non-wrapper contexts and older Android versions.
     */
    fun onShortSelect(item: FileSelectorRow) {
        if (null == item.file) { //?: click on the directory-up item
            _currentDir = _currentDir.parentFile ?: File("/")

            //?: Permission checking on Android 11
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                if (m_context is ContextWrapper) {
                    if (m_context is ShortcutActivity) {
                        if (isDirectoryPermitted(_currentDir, m_context) == 0) {
                            //?: Ask user directory permission
                            m_context.requestDirectoryPermissionForFileSelector(
                                _currentDir.absolutePath,
                                this
                            )
                            return
                        }
                        //?: Show files in the directory
                        showCurrentDir(!isShowFile, true)
                    } else if (m_context is MainActivity) {
                        if (isDirectoryPermitted(_currentDir, m_context) == 0) {
                            //?: Ask user directory permission
                            val shell: BIZAppShellInterop = m_context.execContainer.shell
                            // A true return means a request is pending, so the refresh is left to
                            // the later permission callback.
                            if (shell.requestDirectoryPermission(_currentDir.absolutePath, this)) {
                                return
                            }
                        }
                        //?: Show files in the directory
                        showCurrentDir(!isShowFile, true)
                    }
                } else {
                    showCurrentDir(!isShowFile, true)
                }
            } else {
                showCurrentDir(!isShowFile, true)
            }
        } else if (item.file!!.isDirectory) {
            _currentDir = item.file!!

            //?: Permission checking on Android 11
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                if (m_context is ContextWrapper) {
                    if (m_context is ShortcutActivity) {
                        if (isDirectoryPermitted(
                                _currentDir,
                                m_context
                            ) == 0
                        ) {
                            //?: Ask user directory permission
                            m_context.requestDirectoryPermissionForFileSelector(
                                _currentDir.absolutePath,
                                this
                            )
                            return
                        }
                        //?: Show files in the directory
                        showCurrentDir(!isShowFile, true)
                    } else if (m_context is MainActivity) {
                        if (isDirectoryPermitted(_currentDir, m_context) == 0) {
                            //?: Ask user directory permission
                            val shell: BIZAppShellInterop = m_context.execContainer.shell
                            if (shell.requestDirectoryPermission(_currentDir.absolutePath, this)) {
                                return
                            }
                        }
                        //?: Show files in the directory
                        showCurrentDir(!isShowFile, true)
                    }
                } else {
                    showCurrentDir(!isShowFile, true)
                }
            } else {
                showCurrentDir(!isShowFile, true)
            }
        } else if (item.file!!.isFile) {
            binding.txtFilename.text = SpannableStringBuilder(item.file!!.name)
        }
    }

    /**
     * Works like onShortSelect for the up row, but a long press on a directory copies its name
     * into the field instead of entering it, which lets folder mode pick a folder.
     */
    fun onLongSelect(item: FileSelectorRow) {
        if (null == item.file) { //?: click on the directory-up item
            _currentDir = _currentDir.parentFile ?: File("/")

            //?: Permission checking on Android 11
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                if (m_context is ContextWrapper) {
                    if (m_context is ShortcutActivity) {
                        if (isDirectoryPermitted(_currentDir, m_context) == 0) {
                            //?: Ask user directory permission
                            m_context.requestDirectoryPermissionForFileSelector(
                                _currentDir.absolutePath,
                                this
                            )
                            return
                        }
                        //?: Show files in the directory
                        showCurrentDir(!isShowFile, true)
                    } else if (m_context is MainActivity) {
                        if (isDirectoryPermitted(_currentDir, m_context) == 0) {
                            //?: Ask user directory permission
                            val shell: BIZAppShellInterop = m_context.execContainer.shell
                            if (shell.requestDirectoryPermission(_currentDir.absolutePath, this)) {
                                return
                            }
                        }
                        //?: Show files in the directory
                        showCurrentDir(!isShowFile, true)
                    }
                } else {
                    showCurrentDir(!isShowFile, true)
                }
            } else {
                showCurrentDir(!isShowFile, true)
            }
        } else if (item.file!!.isDirectory) {
            binding.txtFilename.text = SpannableStringBuilder(item.file!!.name)
        } else if (item.file!!.isFile) {
            binding.txtFilename.text = SpannableStringBuilder(item.file!!.name)
        }
    }

    /**
     * Rows with a null file (the up row) sort before all others. Names are compared with
     * String.compareTo, which is case-sensitive by UTF-16 code unit, so "B" sorts before "a".
     */
    class FileSelectorRowComparator : Comparator<FileSelectorRow> {
        override fun compare(o1: FileSelectorRow, o2: FileSelectorRow): Int {
            val f1 = o1.file
            val f2 = o2.file

            if ((f1 != null) && (f2 != null)) {
                return f1.name.compareTo(f2.name)
            } else if ((f1 == null) && (f2 != null)) {
                return -1
            } else if ((f1 != null) && (f2 == null)) {
                return 1
            }
            return 0
        }
    }

    /**
     * Returns the up row first, then sorted directories, then sorted files only when isShowFile is
     * true. Directories are never masked, and null entries (documents whose path could not be
     * resolved) are skipped. A null listing gives just the up row.
     */
    fun getListFiles(dir: File?): ArrayList<FileSelectorRow> {
        var dir0 = dir ?: File("/")

        val ret = ArrayList<FileSelectorRow>()
        val fileTmp = ArrayList<FileSelectorRow>()
        val dirTmp = ArrayList<FileSelectorRow>()

        //?: Improvement on Android 11
        val files: Array<File?>? = (if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getFileListWithDocument(dir0)
        } else {
            null
        }) ?: dir0.listFiles()

        ret.add(FileSelectorRow(null))
        if (null != files) {
            //?: Set mask
            var maskRegexps: ArrayList<Regex>? = null
            // ArrayAdapter item ids equal positions, so this id indexes _filter; an out-of-range
            // value leaves the mask null and shows all files.
            val n = binding.spnFilter.selectedItemId.toInt()

            if ((_filter != null) && (n >= 0) && (n < _filter!!.size)) {
                val maskWildCards = _filter!![n].second
                maskRegexps = ArrayList()
                for (i in maskWildCards.indices) {
                    maskRegexps.add(wildCard2RegularExpression(maskWildCards[i]))
                }
            }

            for (i in files.indices) {
                if (null == files[i]) continue

                if (files[i]!!.isDirectory) {
                    dirTmp.add(FileSelectorRow(files[i]))
                    continue
                }

                if (null != maskRegexps) {
                    // Any one pattern is enough, and the labelled break adds each file only once.
                    h@ for (re in maskRegexps) {
                        // matches() needs the whole name to match, e.g. "*.txt" becomes ".*\.txt",
                        // which accepts "a.txt" but not "a.txt.bak".
                        if (re.matches(files[i]!!.name)) {
                            fileTmp.add(FileSelectorRow(files[i]))
                            break@h
                        }
                    }
                } else {
                    fileTmp.add(FileSelectorRow(files[i]))
                }
            }
            Collections.sort(fileTmp, FileSelectorRowComparator())
            Collections.sort(dirTmp, FileSelectorRowComparator())

            ret.addAll(dirTmp)
            if (isShowFile) {
                ret.addAll(fileTmp)
            }
        }
        return ret
    }

    /**
     * Refreshes the list for the _currentDir already set before a permission request was made.
     */
    fun onRequestPermission() {
        showCurrentDir(!isShowFile, true)
    }

    /**
     * Work-around to handle directory permission on external directory.
     */
    fun getFileListWithDocument(dir: File): Array<File?>? {
        // Only AppCompatActivity contexts use documents, and a null return sends the caller to
        // File.listFiles. The loop walks up from dir, while it stays under external storage, to
        // the nearest ancestor for which the three-argument isDirectoryPermitted gives 1, and uses
        // that ancestor's tree URI. If none gives 1, path0 keeps dir's own path.
        if (m_context is AppCompatActivity) {
            val path = dir.absolutePath
            val m_context = m_context
            if (isDirectoryPermitted(dir, m_context) != 1) return null
            //?: 選択されたディレクトリからパーミッションがない場合があるので、
            //?: OKのディレクトリがあるか上のディレクトリから調べる
            //?: ただし、内部ディレクトリはデフォルトで許可されているので調べない
            var path0 = path
            var dir0: File? = File(path0)
            val storageDir = Environment.getExternalStorageDirectory().absolutePath
            while (dir0 != null && dir0.absolutePath.startsWith(storageDir)) {
                val permited: Int = isDirectoryPermitted(dir0, m_context, false)
                if (permited == 1) {
                    path0 = dir0.absolutePath
                    break
                }
                dir0 = dir0.parentFile
            }
            val uri = getTreeUriFromPath(path0, m_context) ?: return null
            val docDir = DocumentFile.fromTreeUri(m_context, uri)
            val docRoot = getDocumentRootPathFromTreeUri(uri, m_context)

            //?: Extract target directory path
            var suffix = try {
                // The suffix is the path relative to the document root, e.g. root
                // /storage/emulated/0/Documents and target .../Documents/a/b give "a/b". An
                // IOException leaves the suffix empty, which lists the root.
                val fbase = File(path).canonicalPath
                if (fbase != docRoot) {
                    fbase.substring(docRoot!!.length + 1)
                } else {
                    ""
                }
            } catch (e: IOException) {
                ""
            }

            //?: Obtain document directory whose path is suffix
            var docs = docDir!!.listFiles()
            // Descends one segment at a time: after a match the children become the new level, and
            // j = -1 restarts the scan at 0 after the increment. The scan stops once the last
            // segment is matched, or when a level has no matching name, leaving docs at the
            // deepest level reached.
            if (suffix.isNotEmpty()) {
                var idx = 0
                val part = suffix.split("/").toTypedArray()
                var j = 0
                while (j < docs.size) {
                    val doc = docs[j]
                    if (part[idx] == doc.name) {
                        //?: Fail safe: target directory should be a directory
                        if (!doc.isDirectory) return null
                        docs = doc.listFiles()
                        if (idx == part.size - 1) break
                        idx++
                        j = -1
                    }
                    j++
                }
            }
            // Each document is mapped back to a filesystem path; entries that cannot be mapped
            // stay null and are skipped by getListFiles.
            val ret = arrayOfNulls<File>(
                docs.size
            )
            for (i in docs.indices) {
                val fullPath = getFullPathFromTreeUri(docs[i].uri, m_context)
                ret[i] = if (null != fullPath) File(fullPath) else null
            }

            return ret
        }
        return null
    }

    companion object {
        /**
         * Convert filter definition string onto a list of filters which is used by this class.
         *
         * 1. Separate filters by slashes (slash cannot be used in filter name):
         * [[ALL=*.*]/[TEXT=*.txt]]
         * 2. Separate filter name and wild cards by equals (filter name cannot have equal between
         *    head to tail):
         * [[TEXT=*.txt]]
         * [3. Split wild cards by semicolon (*.txt; *.csv)]
         *
         * @param filterString String
         * @return List<Pair<String, Array<String>>>
         */
        @JvmStatic
        fun parseFilter(filterString: String): List<Pair<String, Array<String>>> {
            val ret = ArrayList<Pair<String, Array<String>>>()

            for (element in filterString.split("/").toTypedArray()) {
                val filterDef = element.split("=").toTypedArray()
                if (filterDef.size != 2) continue
                if (filterDef[0].isEmpty()) continue

                val filters = filterDef[1].split(";").toTypedArray()
                if (filters.isEmpty()) continue

                val wildCards = ArrayList<String>()
                for (i in filters.indices) {
                    if (filters[i].isEmpty()) continue
                    wildCards.add(filters[i])
                }
                if (wildCards.isEmpty()) continue
                ret.add(Pair(filterDef[0], wildCards.toTypedArray()))
            }

            return ret
        }

        /**
         * Dots are escaped before '*' becomes ".*", otherwise the dot added for '*' would itself
         * be escaped. No other character is escaped, so "?" or "(" keep their regex meaning. "*.*"
         * becomes ".*\..*", which needs a dot in the name, so "README" is excluded.
         */
        fun wildCard2RegularExpression(str: String): Regex {
            var regex = str.replace(".", "\\.")

            //?: Simple method to convert old simplified expressions into new expressions
            regex = regex.replace("*", ".*")
            return Regex(regex)
        }
    }
}
