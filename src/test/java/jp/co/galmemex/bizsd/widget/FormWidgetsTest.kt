/*
 * Robolectric tests drive the form widgets the way the engine does: construct the widget, attach
 * listener or callback bridges built from numbered NativeFunctors, then act as a user would. The
 * widgets covered are the button, label, switch, check box, radio button, number keypad, date
 * picker and edit text. ShadowNativeFunctor records each functor's arguments. Through answers it
 * can also be told what a functor returns, which lets a test feed formatted text or a boolean back
 * into a widget. The keypad and the date picker place their controls in a popup window, which is
 * reached through the shadow application's latest popup. The recorded engine state is reset around
 * each test.
 */
package jp.co.galmemex.bizsd.widget

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableString
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.NumberPicker
import androidx.appcompat.app.AppCompatActivity
import dalrira.NativeFunctor
import dalrira.impl.android.view.View_OnClickListener
import dalrira.impl.android.widget.CompoundButton_OnCheckedChangeListener
import dalrira.impl.dalrira.util.NativeGestureListener_OnSingleTapUpListener
import dalrira.impl.jp.co.opst.bizsd.widget.BIZDateTimePickerView_IDateInputViewCallbacks
import dalrira.impl.jp.co.opst.bizsd.widget.BIZEditText_OnStartActionModeListener
import dalrira.impl.jp.co.opst.bizsd.widget.BIZNumberInputView_INumberInputViewCallbacks
import dalrira.impl.jp.co.opst.bizsd.widget.BIZSwitchButton_OnBizCheckedChangeListener
import dalrira.util.RRef
import engine.ShadowNativeFunctor
import jp.co.galmemex.bizsd.v1.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** The engine constructs each widget, hands in bridges, then the user acts. */
@RunWith(RobolectricTestRunner::class)
class FormWidgetsTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    // The stand-in's @Resetter is not run between tests (it is no generated ShadowProvider).
    @Before @After
    fun resetEngine() = ShadowNativeFunctor.reset()

    /**
     * Returns the recorded arguments per call. Arrays are turned into lists so that equality
     * compares their contents.
     */
    private fun params(ptr: Long) = ShadowNativeFunctor.paramsOf(ptr).map { if (it is Array<*>) it.toList() else it }

    /**
     * Taps at (5, 5) with a release 50 ms after the press, then idles the main Looper so the
     * posted click runs.
     */
    private fun tap(view: View) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Finds a view in the most recently shown PopupWindow, where the keypad keys and the date
     * pickers live.
     */
    private fun popupView(id: Int): View =
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById(id)

    @Test
    fun buttonAndLabelTapsReachTheirFunctors() {
        val button = BIZButton(activity)
        // The padding comes from the pressed button drawable (8dp by 6dp).
        assertEquals((8 * activity.resources.displayMetrics.density).toInt(), button.paddingLeft)
        button.setOnClickListener(View_OnClickListener(NativeFunctor(1)))
        button.performClick()
        // Replacing the listener disposes the functor it held. The single earlier click remains
        // that functor's only call.
        button.setOnClickListener(View_OnClickListener(NativeFunctor(2)))
        assertEquals(1, params(1).size)
        assertTrue(ShadowNativeFunctor.disposed.contains(1L))

        val label = BIZLabel(activity)
        label.setOnClickListener(View_OnClickListener(NativeFunctor(3)))
        label.gestureListener.setOnSingleTapUpListener(NativeGestureListener_OnSingleTapUpListener(NativeFunctor(4)))
        // The single-tap functor is made to return true. The click functor 3 is still called once
        // for the same tap.
        ShadowNativeFunctor.answers[4L] = true
        tap(label)
        assertEquals(1, params(3).size)
        assertEquals(1, params(4).size)
        // resetFunctor releases the label's gesture bridge, so functor 4 appears as disposed.
        label.resetFunctor()
        assertTrue(ShadowNativeFunctor.disposed.contains(4L))
    }

    @Test
    fun switchReportsUserAndLogicalChanges() {
        val switch = BIZSwitchButton(activity)
        switch.setOnBizCheckedChangeListener(BIZSwitchButton_OnBizCheckedChangeListener(NativeFunctor(5)))
        // Trace: the click turns the switch on and records (true, false). setSwitchChecked(false)
        // records (false, true). The repeated call records nothing because the state does not
        // change. The last click records (true, false) again.
        switch.performClick()
        switch.setSwitchChecked(false)
        switch.setSwitchChecked(false)
        switch.performClick()
        assertEquals(listOf(listOf(true, false), listOf(false, true), listOf(true, false)), params(5))
        // A thumb icon far wider than tall scales to a height under one pixel.
        switch.setImage(Bitmap.createBitmap(200, 1, Bitmap.Config.ARGB_8888), null, null)
        // The track shape is 48dp wide.
        assertEquals((48 * activity.resources.displayMetrics.density).toInt(), BIZSwitchButton.getBackgroundDrawableWidth(activity))
    }

    @Test
    fun checkBoxAndRadioButtonChangeOnlyInCodeAndScaleTheirIcons() {
        val box = BIZCheckBox(activity)
        box.setOnClickListener(View_OnClickListener(NativeFunctor(6)))
        box.setOnCheckedChangeListener(CompoundButton_OnCheckedChangeListener(NativeFunctor(7)))
        // A click reaches the click functor but leaves the box unchecked. Only setting isChecked
        // in code changes the state, and that change is reported with the box and its new state.
        box.performClick()
        assertFalse(box.isChecked)
        box.isChecked = true
        assertEquals(1, params(6).size)
        assertEquals(listOf(listOf(box, true)), params(7))

        val width = BIZCheckBox.getBackgroundDrawableWidth(activity)
        assertTrue(width > 0)
        // With an x scale of 2, the current bitmap is twice as wide as the unscaled drawable. The
        // y factor is not checked here.
        box.setCheckBoxScale(2f, 3f)
        assertEquals(width * 2, (box.buttonDrawable!!.current as BitmapDrawable).bitmap.width)

        val radio = BIZRadioButton(activity)
        radio.performClick()
        assertFalse(radio.isChecked)
        // With an x scale of 0.5, the width is halved by integer division, the same way the
        // expected value is computed.
        radio.setRadioButtonScale(0.5f, 1f)
        assertEquals(BIZRadioButton.getBackgroundDrawableWidth(activity) / 2,
            (radio.buttonDrawable!!.current as BitmapDrawable).bitmap.width)
    }

    @Test
    fun numberKeypadFormatsEachKeyAndStopsAtTheLimits() {
        val edit = BIZNumberEdit(activity)
        activity.setContentView(edit)
        assertNotNull(edit.background) // BIZEditTextStyle from the theme
        // When called, functor 10 returns the text "formatted" and functor 12 returns true.
        ShadowNativeFunctor.answers[10L] = "formatted"
        ShadowNativeFunctor.answers[12L] = true
        val keypad = BIZNumberInputView(activity, edit)
        keypad.setCallbacks(BIZNumberInputView_INumberInputViewCallbacks(
            NativeFunctor(10), NativeFunctor(11), NativeFunctor(12), NativeFunctor(13), NativeFunctor(14)))
        // The keypad starts from 12. It is limited to 3 integer digits and 1 decimal digit, and it
        // has the dot key and the plus-or-minus key enabled.
        keypad.setNumberValue(false, "12")
        keypad.setMaxIntegerLength(3)
        keypad.setMaxDecimalLength(1)
        keypad.setUseKeyDot(true)
        keypad.setUseKeyPoM(true)
        keypad.showPopup()

        // Six key presses take the value from 12 to -123.5. Along the way functor 10 is called
        // four times, with 123.0, 123.0, 123.5 and -123.5, and functor 14 is called twice.
        for (key in listOf(R.id.numberinput_bt3, R.id.numberinput_bt4, R.id.numberinput_bt10, R.id.numberinput_bt5,
                R.id.numberinput_bt6, R.id.numberinput_bt11)) {
            popupView(key).performClick()
        }
        assertEquals(-123.5, keypad.doubleValue, 0.0)
        assertEquals(2, params(14).size)

        // This key ends entry. Functor 10 is called a fifth time, now with true as its second
        // argument, and functor 13 is called once.
        popupView(R.id.numberinput_bt13).performClick()
        val formats = params(10).map { it as List<*> }
        assertEquals(listOf(123.0, 123.0, 123.5, -123.5, -123.5), formats.map { it[0] })
        assertEquals(listOf(false, false, false, false, true), formats.map { it[1] })
        // The first format call receives an RRef as its third argument, and that RRef holds 3.
        assertEquals(3, (formats[0][2] as RRef<*>).value)
        // The text handed to functor 11 is the string functor 10 returned, wrapped in a
        // SpannableString.
        assertEquals("formatted", ((params(11).last() as List<*>)[0] as SpannableString).toString())
        assertEquals(1, params(13).size)
    }

    @Test
    fun datePopupReturnsTheChosenDate() {
        val edit = BIZDateEdit(activity)
        activity.setContentView(edit)
        // Functor 22 returns true when the picker calls it.
        ShadowNativeFunctor.answers[22L] = true
        val popup = BIZDateTimePickerView(activity, edit)
        popup.setCallbacks(BIZDateTimePickerView_IDateInputViewCallbacks(
            NativeFunctor(20), NativeFunctor(21), NativeFunctor(22), NativeFunctor(23)))
        // The starting date is 31 January 2024, at 10:20:30.
        popup.date = Calendar.getInstance().apply { set(2024, Calendar.JANUARY, 31, 10, 20, 30) }
        popup.showPopup()

        (popupView(R.id.numPicker_center) as NumberPicker).value = 2
        // With the centre picker at 2 the month becomes February. Day 31 does not exist there, and
        // because 2024 is a leap year the day comes back as 29. The hour 10 is kept.
        popupView(R.id.close).performClick()
        // The last call of functor 20 carries the chosen Calendar and the value true.
        val (date, dismissed) = params(20).last() as List<*>
        date as Calendar
        assertEquals(listOf(2024, Calendar.FEBRUARY, 29, 10), listOf(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
            date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.HOUR_OF_DAY)))
        assertEquals(true, dismissed)
        assertEquals(1, params(23).size)
    }

    @Test
    fun editTextReportsItsActionMode() {
        val edit = BIZEditText(activity)
        activity.setContentView(edit)
        edit.setOnStartActionModeListener(BIZEditText_OnStartActionModeListener(NativeFunctor(30)))
        // The callback's onCreateActionMode returns true, so startActionMode returns a mode. That
        // same object is the single argument passed to functor 30.
        val mode = edit.startActionMode(object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = true
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false
            override fun onDestroyActionMode(mode: ActionMode?) {}
        })
        assertArrayEquals(arrayOf(mode), params(30).toTypedArray())
    }
}
