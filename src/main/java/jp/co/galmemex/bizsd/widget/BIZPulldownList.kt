/*
 * Implements a button that opens a BIZPopupMenu and shows the item chosen in it. Items are added,
 * replaced and removed through the menu. The selected index is kept both here and in the menu, and
 * selectedIndex and clearSelectedIndex update the two together. When the user picks an item, the
 * menu calls onSelectionChanged, which records the index and passes it on to the listener that was
 * set. The background is a StateListDrawable for pressed and enabled states. It is built from the
 * bundled pulldown drawables, or from bitmaps given to setImage. Each listener setter hands the
 * previous listener to IFunctorResettable.resetFunctor before replacing it.
 */
package jp.co.galmemex.bizsd.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat
import dalrira.IFunctorResettable
import dalrira.resetFunctor
import jp.co.galmemex.bizsd.v1.R

/**
 * Implementing BIZPopupMenu.OnSelectionChangedListener lets the menu created in init report the
 * user's choice straight back to this button.
 */
internal class BIZPulldownList constructor(context: Context) : AppCompatButton(context), IFunctorResettable,
        BIZPopupMenu.OnSelectionChangedListener
{
    /** 選択項目の変化を検知するI/F */
    interface OnSelectionChangeListener
    {
        fun onSelectionChanged(pos: Int)
    }

    // The menu is created once in init with this button as its anchor, and it lives as long as the
    // button does.
    private val popupMenu: BIZPopupMenu

    private var onSelectionChangeListener: OnSelectionChangeListener? = null
    private var onClickListener: OnClickListener? = null
    private var onLongClickListener: OnLongClickListener? = null
    // -1 means that nothing is selected, and getTitle then returns an empty string.
    private var position = -1
    // These bitmaps feed backgroundDrawableFromBmp. A null one falls back to the bundled pulldown
    // drawable for that state.
    private var mNrmBmp: Bitmap? = null
    private var mPressedBmp: Bitmap? = null

    /** ポップアップをフローティング形式で表示するならtrue */
    var isFloatingMode = false

    /**
     * コンストラクタ
     *
     * @param context
     */
    init
    {
        setGravity(Gravity.CENTER_VERTICAL or Gravity.AXIS_PULL_AFTER)

        // 押下時のアニメーションを起動しないように stateListAnimatorをnullにする
        setStateListAnimator(null)

        // The context must be an AppCompatActivity; any other Context makes this cast throw a
        // ClassCastException.
        this.popupMenu = BIZPopupMenu(context as AppCompatActivity, this)
        this.popupMenu.setOnSelectionChangedListener(this)

        popupMenu.setMode(3)

        setVerticalScrollBarEnabled(false)
        setHorizontalScrollBarEnabled(false)
    }

    // Each listener is cleared through its own setter, so each previous listener also goes through
    // IFunctorResettable.resetFunctor.
    override fun resetFunctor()
    {
        @Suppress("UNCHECKED_CAST")
        setOnClickListener(null)

        @Suppress("UNCHECKED_CAST")
        setOnLongClickListener(null)
        setOnSelectionChangeListener(null)

    }

    /**
     * OnClickListenerを設定する
     * @param (l) クリックリスナー
     */
    override fun setOnClickListener(l: OnClickListener?)
    {
        // The old listener is passed to resetFunctor before the new one is stored and handed on to
        // the base View.
        IFunctorResettable.resetFunctor(onClickListener)
        onClickListener = l
        super.setOnClickListener(l)
    }

    /**
     * OnLongClickListenerを設定する
     * @param (l) 長押しリスナー
     */
    override fun setOnLongClickListener(l: OnLongClickListener?)
    {
        IFunctorResettable.resetFunctor(onLongClickListener)
        onLongClickListener = l
        super.setOnLongClickListener(l)
    }

    /**
     * OnSelectionChangeListenerを設定する
     * @param (l) 選択変更リスナー
     */
    fun setOnSelectionChangeListener(l: OnSelectionChangeListener?)
    {
        IFunctorResettable.resetFunctor(onSelectionChangeListener)
        onSelectionChangeListener = l
    }

    /**
     * ポップアップウィンドウを表示する
     */
    fun showPopupMenu()
    {
        // The checkable settings and isFloatingMode are applied again on every show, so a change
        // to isFloatingMode takes effect the next time the menu opens.
        this.popupMenu.setCheckable(true, true)

        popupMenu.setFloatingMode(this.isFloatingMode)

        this.popupMenu.show()
    }

    /**
     * ポップアップウィンドウを選択し終わったら消す
     */
    fun dismissPopupMenu()
    {
        this.popupMenu.dismiss()
    }

    val backgroundDrawable: Drawable
        get()
        {
            val background = StateListDrawable()
            // StateListDrawable picks the first state that matches. With all four pressed and
            // enabled combinations listed, the pushed image shows whenever the button is pressed,
            // whether it is enabled or not.
            background.addState(intArrayOf(-android.R.attr.state_pressed, android.R.attr.state_enabled),
                    ActivityCompat.getDrawable(context, R.drawable.pulldown_android_unpushed))
            background.addState(intArrayOf(android.R.attr.state_pressed, android.R.attr.state_enabled),
                    ActivityCompat.getDrawable(context, R.drawable.pulldown_android_pushed))

            background.addState(intArrayOf(-android.R.attr.state_pressed, -android.R.attr.state_enabled),
                    ActivityCompat.getDrawable(context, R.drawable.pulldown_android_unpushed))
            background.addState(intArrayOf(android.R.attr.state_pressed, -android.R.attr.state_enabled),
                    ActivityCompat.getDrawable(context, R.drawable.pulldown_android_pushed))
            return background
        }

    val backgroundDrawableFromBmp: Drawable
        get()
        {
            val background = StateListDrawable()

            // The normal and pressed halves are chosen separately. For example, with only a normal
            // bitmap set, the unpressed state uses that bitmap and the pressed state uses
            // pulldown_android_pushed.
            if (mNrmBmp == null)
            {
                background.addState(intArrayOf(-android.R.attr.state_pressed, android.R.attr.state_enabled),
                        ActivityCompat.getDrawable(context, R.drawable.pulldown_android_unpushed))
                background.addState(intArrayOf(-android.R.attr.state_pressed, -android.R.attr.state_enabled),
                        ActivityCompat.getDrawable(context, R.drawable.pulldown_android_unpushed))
            }
            else
            {
                // A bitmap state checks only the pressed attribute, so it applies to both enabled
                // and disabled buttons.
                background.addState(intArrayOf(-android.R.attr.state_pressed), BitmapDrawable(resources, this.mNrmBmp))
            }

            if (mPressedBmp == null)
            {
                background.addState(intArrayOf(android.R.attr.state_pressed, android.R.attr.state_enabled),
                        ActivityCompat.getDrawable(context, R.drawable.pulldown_android_pushed))
                background.addState(intArrayOf(android.R.attr.state_pressed, -android.R.attr.state_enabled),
                        ActivityCompat.getDrawable(context, R.drawable.pulldown_android_pushed))
            }
            else
            {
                background.addState(intArrayOf(android.R.attr.state_pressed), BitmapDrawable(resources, this.mPressedBmp))
            }

            return background
        }

    /**
     * ドロップダウンリストの幅を設定する
     * @param (width) 幅
     */
    fun setDropdownWidth(width: Int)
    {
        this.popupMenu.setDropDownWidth(width)
    }

    /**
     * ドロップダウンリスト表示時の幅を設定する
     * フローティングモード設定時のみ有効
     *
     * @param width  表示幅
     * @param height  表示高さ
     */
    fun setFloatingSize(width: Int, height: Int)
    {
        popupMenu.setFloatingWidth(width)
        popupMenu.setFloatingHeight(height)
    }

    /**
     * 選択インデックスを取得する
     *
     * @return 選択インデックス(0以上、未選択の時は-1を返却)
     */
    /**
     * 選択インデックスを設定する
     * @param (index) 選択インデックス(未選択の時は-1を設定する)
     */
    var selectedIndex: Int
        get() = this.position
        set(pos)
        {
            // The menu is updated too, so its checked item matches this index.
            this.position = pos
            this.popupMenu.setSelectedIndex(pos)
        }

    /**
     * 選択中のデータを取得する
     *
     * @return 選択中のデータ
     */
    fun getTitle(): String = getItemTitle(this.position)

    /**
     * アイテムを挿入する
     * @param (itemTitle) アイテムの名称
     * @param (index) アイテムを挿入するインデックス
     */
    fun insertItem(itemTitle: String, index: Int)
    {
        this.popupMenu.insertItem(itemTitle, index)
    }

    /**
     * アイテムを削除する
     * @param (index) アイテムを削除するインデックス
     */
    fun deleteItem(index: Int)
    {
        this.popupMenu.deleteItemAtIndex(index)
    }

    /**
     * アイテムを置き換える
     * @param (itemTitle) アイテムの名称
     * @param (index) アイテムを置き換えるインデックス
     */
    fun replaceItem(itemTitle: String, index: Int)
    {
        this.popupMenu.replaceItem(itemTitle, index)
    }

    /**
     * アイテムのタイトルを取得する
     * @param pos アイテムインデックス
     * @return 指定したアイテムのタイトル。インデックスが不正ならば空文字を返す
     */
    private fun getItemTitle(pos: Int): String
    {
        var title = ""
        // The index is checked against the menu's current size. For example, with 3 items, a
        // position of 3 or -1 yields "".
        if (pos >= 0 && pos < this.popupMenu.size)
        {
            title = popupMenu.getItemTitle(pos)
        }
        return title
    }

    /**
     * 選択位置をクリアする
     */
    fun clearSelectedIndex()
    {
        this.position = -1
        this.popupMenu.clearSelectedIndex()
    }

    /**
     * ボタンサイズ(パディング余白)を設定する
     * @param (area) 右側の余白
     */
    fun setButtonArea(area: Int)
    {
        // A non-negative area changes only the right padding and keeps the other three sides as
        // they are.
        if (area >= 0)
        {
            setPadding(getPaddingLeft(), getPaddingTop(), area, getPaddingBottom())
        }
        else
        {
            // A negative area resets all four paddings to those of the unpushed pulldown drawable.
            // If the drawable is null, the Rect stays at zero on every side.
            val backgroudDrawable = Companion.getBackgroundDrawableSingle(context, false, true)
            val padding = Rect()
            backgroudDrawable?.getPadding(padding)
            setPadding(padding.left, padding.top, padding.right, padding.bottom)
        }
    }

    // BIZPopupMenu.OnSelectionChangedListener

    /**
     * 選択変更処理
     */
    override fun onSelectionChanged(menuItem: BIZPopupMenu.BIZPopupMenuItem, pos: Int)
    {
        // Going through the selectedIndex setter updates both the stored position and the menu
        // before the listener is told.
        selectedIndex = pos
        if (this.onSelectionChangeListener != null)
        {
            this.onSelectionChangeListener!!.onSelectionChanged(pos)
        }
    }

    /**
     * タッチイベント処理
     *
     * @param (ev) MotionEvent
     * @return イベントを処理した場合true
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean
    {
        // A button that is not clickable returns false, so it takes no touches, shows no pressed
        // state and sends no click.
        if (isClickable() == false)
        {
            // 無効
            return false
        }

        return super.onTouchEvent(ev)
    }

    /**
     * 背景画像を設定する
     *
     * @param nrmBmp 通常時の背景画像
     * @param pressedBmp プレス時の背景画像
     */
    fun setImage(nrmBmp: Bitmap?, pressedBmp: Bitmap?)
    {
        this.mNrmBmp = nrmBmp
        this.mPressedBmp = pressedBmp

        // The resource-based background is used only when both bitmaps are null. If either one is
        // set, the mixed bitmap and resource version is used.
        if (nrmBmp == null && pressedBmp == null)
        {
            background = backgroundDrawable
        }
        else
        {
            background = backgroundDrawableFromBmp
        }

        // This makes the new background pick up the button's current pressed and enabled state.
        drawableStateChanged()
    }

    /**
     * ポップアップを更新する
     */
    fun updatePopupMenu()
    {
        // ポップアップがまだできていない場合は処理しない
        if (popupMenu.rootLayout == null)
        {
            // rootLayout is null until the menu's layout has been built, so there is nothing to
            // refresh yet.
            return
        }

        // ポップアップを閉じて再表示する
        dismissPopupMenu()
        // Closing the menu and showing it again applies the current items, checkable settings and
        // floating mode.
        showPopupMenu()
    }

    companion object
    {
        @JvmStatic
        fun getBackgroundDrawableSingle(context: Context, pressed: Boolean, active: Boolean): Drawable?
        {
            // Only pressed changes the result. It picks the pushed or unpushed drawable, and both
            // active branches return the same resource.
            if (pressed)
            {
                if (active)
                {
                    return ActivityCompat.getDrawable(context, R.drawable.pulldown_android_pushed)
                }
                else
                {
                    return ActivityCompat.getDrawable(context, R.drawable.pulldown_android_pushed)
                }
            }
            else
            {
                if (active)
                {
                    return ActivityCompat.getDrawable(context, R.drawable.pulldown_android_unpushed)
                }
                else
                {
                    return ActivityCompat.getDrawable(context, R.drawable.pulldown_android_unpushed)
                }
            }
        }
    }

}
