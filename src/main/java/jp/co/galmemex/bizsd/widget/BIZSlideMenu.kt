/*
 * Builds a slide-in menu panel laid over the screen's root container, sliding in from one of four
 * edges behind a shadow that closes it on tap. The constructor inflates the frame and attaches it
 * to the parent. setPosition, setContentWidth and setContentHeight only record settings, which
 * reflectContentSizeAndPosition turns into size, gravity and an off-screen margin. open and close
 * animate the menu's translation through scrollMenu, and a shared main-thread handler runs the
 * layout work and the delayed shadow hide. setPosition should come before the size setters, since
 * their clamping reads the position at call time.
 */
package jp.co.galmemex.bizsd.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.FragmentActivity

import jp.co.galmemex.bizsd.v1.R

class BIZSlideMenu(activity: FragmentActivity) : BIZContainerLayout(activity) {

    // スレッドハンドラ
    private var mHandler: Handler = Handler(Looper.getMainLooper())

    // コントロールの位置
    private var mPosition = Position.Left

    // 開閉状態
    private var mIsOpen: Boolean = false

    // コンテントの幅（絶対値）
    private var mContentWidthPx = ViewGroup.LayoutParams.MATCH_PARENT

    // コンテントの高さ（絶対値）
    private var mContentHeightPx = ViewGroup.LayoutParams.MATCH_PARENT

    // アニメーションの時間
    private val animationDurationMillis: Long = 250

    /**
     * Null when the fragment or its root view is missing, in which case the frame is never
     * attached and sizes stay at the layout constants.
     */
    private var mParentContainer: RelativeLayout? = null
    private var mFrame: FrameLayout? = null
    private var mMenu: LinearLayoutCompat? = null
    private var mShadow: View? = null

    // 影部分を隠す処理
    private val mHideShadow = Runnable { mShadow?.visibility = View.GONE }


    init {
        // 親コンテナを取得。
        mParentContainer =
            activity.supportFragmentManager.findFragmentById(R.id.root_fragment_container)?.view?.findViewById(
                R.id.root
            )

        // 親コンテナに配置。
        mFrame =
            activity.layoutInflater.inflate(R.layout.slide_menu, null) as FrameLayout
        // Frame fills the parent so the shadow can cover the whole screen behind the menu.
        mParentContainer?.addView(
            mFrame, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // コンテントコンテナを取得。
        mMenu = mFrame?.findViewById(R.id.slide_menu_body)

        // 影部分コントロールを取得
        mShadow = mFrame?.findViewById<View>(R.id.slide_menu_shadow)?.apply {
            // 影部分をタップして閉じる。
            setOnClickListener { close() }
        }
    }

    /**
     * コントロールにコンテントを追加する。
     *
     * @param content コントロールに追加するコンテント。
     */
    fun setContent(content: BIZContainerLayout) {
        // Posted so the view change runs on the main thread, whichever thread calls this.
        mHandler.post {
            mMenu?.addView(content)
            reflectContentSizeAndPosition()
        }
    }

    /**
     * コンテントの幅をピクセル数で設定する
     *
     * @param width コンテントの幅（ピクセル）
     */
    fun setContentWidth(width: Int) {
        // 右方向へスライドする場合、親コンテナの幅を超える幅は設定しない。
        if (mPosition == Position.Right) {
            // Reads the parent's current width, so the clamp depends on the parent having been
            // laid out already.
            val parentWidth = mParentContainer?.width
            mContentWidthPx = if(parentWidth != null && width > parentWidth){
                parentWidth
            }else {
                width
            }
            return
        }
        mContentWidthPx = width
    }

    /**
     * コンテントの高さをピクセル数で設定する
     *
     * @param height コンテントの高さ（ピクセル）
     */
    fun setContentHeight(height: Int) {
        // 下方向へスライドする場合、親コンテナの高さを超える高さは設定しない。
        if (mPosition == Position.Bottom) {
            val parentHeight = mParentContainer?.height
            mContentHeightPx = if(parentHeight != null && height > parentHeight){
                parentHeight
            }else{
                height
            }
            return
        }
        mContentHeightPx = height
    }

    /**
     * コントロールの位置を設定する。
     *
     * @param pos コントロールの位置（Position）
     *            0:Left
     *            1:Top
     *            2:Right
     *            3:Bottom
     */
    fun setPosition(pos: Int) {
        // Any value outside 0 to 3 falls back to Left.
        mPosition = when (pos) {
            0 -> Position.Left
            1 -> Position.Top
            2 -> Position.Right
            3 -> Position.Bottom
            else -> Position.Left
        }
    }

    /**
     * コントロールのコンテントサイズと配置を更新する。
     */
    fun updateContentSizeAndPosition() {
        // Posted to the main thread like the other layout changes.
        mHandler.post { reflectContentSizeAndPosition() }
    }

    /**
     * コントロールを親コンテナから外す。
     */
    fun finalizeView() {
        mParentContainer?.removeView(mFrame)
    }

    /**
     * メニューを表示する。
     */
    fun open() {
        // The size and margin are applied first; the slide waits for the resulting layout so that
        // scrollMenu reads the measured width or height.
        mHandler.post {
            reflectContentSizeAndPosition()
            mMenu?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    // Removed on first call so each open slides once, not on every later layout.
                    v.removeOnLayoutChangeListener(this)
                    scrollMenu(true)
                }
            })
            // Cancels a hide still pending from an earlier close, which would otherwise hide the
            // shadow just shown.
            mHandler.removeCallbacks(mHideShadow)
            mShadow?.visibility = View.VISIBLE
        }
    }

    /**
     * メニューを閉じる。
     */
    fun close() {
        // Runs even when already closed, animating translation back to 0.
        scrollMenu(false)
        mHandler.removeCallbacks(mHideShadow)
        // Hides the shadow once the slide-out has run for its duration; the earlier
        // removeCallbacks keeps only one hide pending.
        mHandler.postDelayed(mHideShadow, animationDurationMillis)
    }

    enum class Position {
        Left, Top, Right, Bottom;
    }

    /**
     * メニューを開閉する。
     *
     * @param isOpenMenu 開閉指定（true:開く / false:閉じる）
     */
    fun scrollMenu(isOpenMenu: Boolean) {
        // メインスレッド以外から呼ばれた場合は、メインスレッドで実行し直す。
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Posting back to the main handler keeps the animator and view properties on the UI
            // thread.
            mHandler.post { this.scrollMenu(isOpenMenu) }
            return
        }
        // 変化させるプロパティを切り替え。
        val translationProperty = when (mPosition) {
            Position.Left -> "translationX"
            Position.Top -> "translationY"
            Position.Right -> "translationX"
            Position.Bottom -> "translationY"
        }
        // Translation is absolute, not relative to the current one. The menu is parked outside by
        // a negative margin of its own size, so opening moves it in by its width or height and
        // closing moves it back to 0.
        val valueTo = if (isOpenMenu) {
            when (mPosition) {
                // For example, a 300 px menu on the Left sits at margin -300, so a translation of
                // 300 brings its edge to the screen edge.
                Position.Left -> mMenu!!.width
                Position.Top -> mMenu!!.height
                Position.Right -> -(mMenu!!.width)
                Position.Bottom -> -(mMenu!!.height)
            }
        } else {
            0
        };

        val motionTranslation = ObjectAnimator.ofFloat(
            mMenu, translationProperty, valueTo.toFloat()
        ).apply {
            duration = animationDurationMillis
            interpolator = LinearInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The open flag changes only when the animation ends, so a layout pass during
                    // the slide still uses the old state.
                    mIsOpen = isOpenMenu
                    super.onAnimationEnd(animation)
                }
            })
        }

        motionTranslation.start()
    }

    /**
     * コンテントのサイズと配置を設定する。
     */
    private fun reflectContentSizeAndPosition() {
        // コンテントコンテナの外側LayoutParameterを更新。
        val menu = mMenu
            ?: // 未初期化の場合は何もしない
            return

        // The cast requires the menu's parent to hand it margin-capable layout params; the cast
        // below narrows this to FrameLayout params.
        val params = menu.layoutParams as ViewGroup.MarginLayoutParams
        // The default size (MATCH_PARENT) is taken as the parent's size in pixels, so that the
        // margins below park the whole menu outside.
        val widthPx = if (mContentWidthPx < 0) mParentContainer?.width ?: mContentWidthPx else mContentWidthPx
        val heightPx = if (mContentHeightPx < 0) mParentContainer?.height ?: mContentHeightPx else mContentHeightPx
        // MATCH_PARENT and WRAP_CONTENT are both negative, so both are replaced by the parent's
        // size; with no parent the constant itself is kept.
        params.width = widthPx
        params.height = heightPx

        // When open, the margins are left as they were, and the translation set by scrollMenu
        // keeps the menu in view.
        if (!mIsOpen) {
            // 閉じている場合は、表示位置の外側に退避させる。
            when (mPosition) {
                Position.Left -> params.setMargins(-widthPx, 0, 0, 0)
                Position.Top -> params.setMargins(0, -heightPx, 0, 0)
                Position.Right -> params.setMargins(0, 0, -widthPx, 0)
                Position.Bottom -> params.setMargins(0, 0, 0, -heightPx)
            }
        }

        mMenu?.let { gravityMenu ->
            val frameParams = gravityMenu.layoutParams as FrameLayout.LayoutParams
            // コントロールの位置に応じてgravityを設定する。
            frameParams.gravity = when (mPosition) {
                // Gravity pins the menu to the edge it slides from, so the negative margin pushes
                // it just past that edge.
                Position.Left -> Gravity.START
                Position.Top -> Gravity.TOP
                Position.Right -> Gravity.END
                Position.Bottom -> Gravity.BOTTOM
            }
            gravityMenu.layoutParams = frameParams
        }

        // Assigning the params back asks for a new layout, which is what fires open's one-shot
        // layout listener.
        menu.layoutParams = params
    }
}
