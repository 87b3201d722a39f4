/*
 * Hosts a dialog whose content is a full-size BIZContainerLayout holding a 1x1 transparent
 * popupDummyView. newInstance builds those views and stores a showTitle argument, which onCreate
 * turns into a titled or untitled style. onCreateDialog returns an AppCompatDialog subclass that
 * routes back presses, outside touches and key events to optional listeners and, inside
 * MainActivity, to its shell together with dialogObjectPointer. Each listener has a single slot
 * whose setter resets the previous occupant, and resetFunctor empties all five. After creation,
 * onActivityCreated narrows the title and content, and setOpacity switches between a translucent
 * flat background and the standard dialog background.
 */
package jp.co.galmemex.bizsd.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.app.AppCompatDialogFragment

import dalrira.IFunctorResettable
import dalrira.resetFunctor

import jp.co.galmemex.bizsd.MainActivity
import jp.co.galmemex.bizsd.v1.R

/**
 * BIZシステム用DialogFragment.
 */
class BIZDialogFragment : AppCompatDialogFragment(), IFunctorResettable {

  /**
   * Use newInstance: setup() must run with a Context before rootView is read. onCreateView runs
   * it only for a fragment that the system recreated.
   */
  companion object {

    /**
     * Stores showTitle for onCreate and builds the views from ctx right away, so getInternalView
     * and popupDummyView can be used before the dialog is shown.
     */
    @JvmStatic
    fun newInstance(ctx: Context, showTitle: Boolean): BIZDialogFragment {
      val dialog = BIZDialogFragment()
      val bundle = Bundle().apply {
        this.putBoolean("showTitle", showTitle)
      }

      dialog.arguments = bundle
      dialog.setup(ctx)
      return dialog
    }
  }


  interface OnActivityCreatedListener {

    /**
     * [DialogFragment.onActivityCreated]のコピー
     */
    fun onActivityCreated()
  }


  /**
   * Return true to consume the back press; with false, or with no listener set, the dialog's
   * default back handling runs.
   */
  interface OnBackPressedListener {

    /**
     * Pop-Up表示時にバックボタンが押されたときに発生する。
     */
    fun onBackPressed(): Boolean
  }


  interface OnCreateDialogListener {

    /**
     * ダイアログが生成されたときに発生する。
     */
    fun onCreateDialog(dlg: Dialog)
  }


  interface OnDismissListener {

    /**
     * ダイアログを消去したとき.
     *
     * @param dialogInterface ダイアログインターフェース
     */
    fun onDismiss(dialogInterface: DialogInterface)
  }


  /**
   * Called only for an ACTION_DOWN outside the window; true consumes the event and false passes it
   * on to the dialog.
   */
  interface OnTouchOutsideListener {

    /**
     * ダイアログ領域外タッチした場合
     */
    fun onTouchOutside(): Boolean
  }


  /** 仮想Viewを保持する変数。 */
  private lateinit var rootView: BIZContainerLayout


  /** Pop-Up表示に使用する仮想View. */
  lateinit var popupDummyView: View
    /**
     * Set only in setup, where it becomes a 1x1 transparent child of rootView.
     */
    private set

  /** [OnActivityCreatedListener]を保持する変数. */
  private var onActivityCreatedListener: OnActivityCreatedListener? = null

  /** [OnBackPressedListener]を保持する変数。 */
  private var onBackPressedListener: OnBackPressedListener? = null

  /** [OnCreateDialogListener]を保持する変数. */
  private var onCreateDialogListener: OnCreateDialogListener? = null

  /** [OnDismissListener]を保持する変数。 */
  private var onDismissListener: OnDismissListener? = null

  /** [OnTouchOutsideListener]を保持する変数。 */
  private var onTouchOutsideListener: OnTouchOutsideListener? = null

  /** Pop-Up表示した画面のポインタ. */
  private var dialogObjectPointer: Long = 0


  /**
   * 内部のViewを取得
   *
   * @return 内部のView
   */
  fun getInternalView(): View {
    // Throws if setup has not yet run through newInstance or onCreateView, because rootView is
    // lateinit.
    return this.rootView
  }


  /**
   * セットアップ
   * @param ctx   [Context]
   */
  protected fun setup(ctx: Context) {

    this.rootView = BIZContainerLayout(ctx).apply {
      this@apply.layoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
    }

    this.popupDummyView = View(ctx).apply {
      this@apply.setBackgroundColor(0x00000000)
      this@apply.layoutParams = ViewGroup.LayoutParams(1, 1)
    }

    this.rootView.addView(popupDummyView)
  }


  /**
   * ダイアログオブジェクトのポインタをセット
   *
   * @param ptr ダイアログオブジェクトのポインタ
   */
  fun setDialogObjectPointer(ptr: Long) {
    // The value is only handed to the MainActivity shell with each key event, and stays 0 until it
    // is set.
    this.dialogObjectPointer = ptr
  }


  /**
   * ダイアログが生成された際に呼ばれるリスナーをセット.
   *
   * @param func [OnCreateDialogListener]
   */
  fun setOnCreateDialogListener(func: OnCreateDialogListener?) {
    // Each listener setter resets the outgoing listener before storing the new one; passing null
    // empties the slot.
    this.onCreateDialogListener.resetFunctor()
    this.onCreateDialogListener = func
  }

  /**
   * ダイアログが消された時に呼ばれるリスナーをセット
   *
   * @param func [OnDismissListener]
   */
  fun setOnDismissListener(func: OnDismissListener?) {
    this.onDismissListener.resetFunctor()
    this.onDismissListener = func
  }

  /**
   * ダイアログ領域外がタッチされた時に呼ばれるリスナーをセット
   *
   * @param func [OnTouchOutsideListener]
   */
  fun setOnTouchOutsideListener(func: OnTouchOutsideListener?) {
    this.onTouchOutsideListener.resetFunctor()
    this.onTouchOutsideListener = func
  }

  /**
   * バックボタンが押された時に呼ばれるリスナーをセット
   *
   * @param func [OnBackPressedListener]
   */
  fun setOnBackPressedListener(func: OnBackPressedListener?) {
    this.onBackPressedListener.resetFunctor()
    this.onBackPressedListener = func
  }


  /**
   * onActivityCreated時に呼ばれるリスナーをセット
   *
   * @param func [OnActivityCreatedListener]
   */
  fun setOnActivityCreatedListener(func: OnActivityCreatedListener?) {
    this.onActivityCreatedListener.resetFunctor()
    this.onActivityCreatedListener = func
  }

  /**
   * リセット
   */
  override fun resetFunctor() {
    // Clears all five listeners through their setters, so each old one is reset as well.
    this.setOnCreateDialogListener(null)
    this.setOnDismissListener(null)
    this.setOnTouchOutsideListener(null)
    this.setOnBackPressedListener(null)
    this.setOnActivityCreatedListener(null)
  }


  /**
   * onCreate..
   * @param savedInstanceState バンドル
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val arguments = this.arguments
    // Missing data is handled in two ways: with no arguments bundle there is no title, but a
    // bundle without the key falls back to a title.
    if (arguments != null && arguments.getBoolean("showTitle", true)) {
      setStyle(STYLE_NORMAL, 0)
      return
    }

    setStyle(STYLE_NO_TITLE, 0)
  }


  /**
   * onCreateView..
   * @param inflater  レイアウトインフレータ
   * @param container Viewコンテナ
   * @param savedInstanceState バンドル
   */
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    // Runs setup only for a fragment the system recreated without newInstance; otherwise the
    // prepared rootView is returned unchanged.
    if (!this::rootView.isInitialized) {
      setup(inflater.context)
    }
    return this.rootView
  }

  /**
   * ダイアログ作成
   * @param savedInstanceState バンドル
   */
  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    return object : AppCompatDialog(requireContext(), this.theme) {

      override fun onBackPressed() {

        // The default back handling runs when no listener is set or when the listener returns
        // false.
        this@BIZDialogFragment.onBackPressedListener?.also {
          if (!it.onBackPressed()) {
            super.onBackPressed()
          }
        } ?: run {
          super.onBackPressed()
        }
      }

      override fun onTouchEvent(ev: MotionEvent): Boolean {

        // Only the initial ACTION_DOWN is tested. Because setCanceledOnTouchOutside(false) below
        // stops outside touches from dismissing the dialog, the listener decides what happens.
        if (MotionEvent.ACTION_DOWN == ev.action && isOutOfBounds(ev)) {

          this@BIZDialogFragment.onTouchOutsideListener?.also { outside ->
            if (outside.onTouchOutside()) {
              return true
            }
          }
        }

        return super.onTouchEvent(ev)
      }

      override fun dispatchKeyEvent(event: KeyEvent): Boolean {

        // Inside MainActivity the shell sees every non-repeated key event first, together with
        // dialogObjectPointer; if it returns true, the event goes no further.
        val act = this@BIZDialogFragment.activity
        if (act is MainActivity) {

          if (event.repeatCount == 0) {
            if (act.execContainer.shell.onDispatchKeyEvent(event, dialogObjectPointer)) {
              return true
            }
          }
        }

        // ESCキーの押下は消費する
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ESCAPE) {
          return true
        }

        return super.dispatchKeyEvent(event)
      }

      /**
       * ビュー外をタッチした場合はtrue
       * @param event MotionEvent
       */
      private fun isOutOfBounds(event: MotionEvent): Boolean {

        // Outside means beyond the decor view's bounds widened by the window touch slop. With slop
        // 16 and width 300, x = -17 or x = 317 counts as outside, but x = -16 does not.
        val x = event.x.toInt()
        val y = event.y.toInt()

        val conf = ViewConfiguration.get(context)
        val slop: Int = conf.scaledWindowTouchSlop
        val decorView: View? = window?.decorView

        return when (decorView) {
          // With no decor view, every touch counts as outside.
          null -> true
          else -> x < -slop || y < -slop || x > decorView.width + slop || y > decorView.height + slop
        }
      }
    }.apply {
      this.window.apply {
        // Keeps the keyboard state unchanged and pans the window instead of resizing it when the
        // keyboard shows.
        this?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
      }
      this.setCancelable(true)
      // Back can still cancel the dialog, but outside touches never do; they only reach
      // OnTouchOutsideListener.
      this.setCanceledOnTouchOutside(false)
      this.window?.setDimAmount(0.3f)
    }.also {
      // The listener receives the fully configured dialog before it is returned to the fragment.
      this.onCreateDialogListener?.onCreateDialog(it)
    }
  }


  /**
   * onDismiss
   * @param dialog ダイアログ
   */
  override fun onDismiss(dialog: DialogInterface) {
    // The listener runs before super.onDismiss.
    this.onDismissListener?.onDismiss(dialog)
    super.onDismiss(dialog)
  }


  /**
   * onActivityCreated
   * @param savedInstanceState バンドル
   */
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // Narrows the title and content to WRAP_CONTENT width. Either view may be absent, as with
    // STYLE_NO_TITLE, and is then skipped.
    this.dialog?.also { dialog ->

      val title = dialog.findViewById<View>(android.R.id.title)
      if (title is TextView) {

        // テキストを一行で表示し、文字列を三点リーダで省略されるようにする
        title.isSingleLine = true
        title.ellipsize = TextUtils.TruncateAt.END

        title.layoutParams?.also { param ->
          param.width = ViewGroup.LayoutParams.WRAP_CONTENT
          title.layoutParams = param
        }
      }

      val content = dialog.findViewById<View>(android.R.id.content)
      content?.layoutParams?.also { param ->
        param.width = ViewGroup.LayoutParams.WRAP_CONTENT
        content.layoutParams = param
      }
    }

    // Runs after the layout changes above, and also when there is no dialog.
    this.onActivityCreatedListener?.onActivityCreated()
  }


  /**
   * 透明度を設定
   *
   * @param opacity 透明度
   */
  fun setOpacity(opacity: Float) {

    // Does nothing until the dialog and its window exist, so this must be called after the dialog
    // is created.
    this.dialog?.also { dialog ->

      dialog.window?.also { window ->

        if (opacity < 1.0f) {

          // 透過の時の手順
          // 1. setBackgroundDrawableを呼び出し、透明なBackgrondでウィンドウを構築する。
          // 2. 再度背景を構築している間に、getDecorViewを利用しているため、透過を行えばDecorViewも透過されるため、透過する。

          window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
          // decorView.alpha fades the whole window, including content and the light grey
          // background, and the dim is removed so the screen behind shows through. For example,
          // 0.5 draws both at half opacity.
          window.decorView.alpha = opacity
          window.decorView.background = ColorDrawable(
            Color.argb(255, 0xF5, 0xF5, 0xF5)
          )

          window.setDimAmount(0.0f)

        } else {

          // ポップアップの背景色
          window.setBackgroundDrawableResource(R.drawable.dialog_full_holo_light)
          // An opacity of 1 or above restores the standard background and the 0.3 dim from
          // onCreateDialog; the decor alpha is applied as given.
          window.decorView.alpha = opacity
          window.setDimAmount(0.3f)
        }
      }
    }
  }
}
