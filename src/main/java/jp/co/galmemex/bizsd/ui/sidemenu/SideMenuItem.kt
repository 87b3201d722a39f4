/*
 * Holds the data for one side-menu row: a title, an ID, a type constant, and type-specific parts.
 * Those parts are sub text with a switch state, a format string, a number normalizer and digit
 * limits, or a list of choices with a selected index. Three constructors assign every field
 * directly. The many shorter constructors all delegate to the nine-argument one, filling missing
 * values with an empty sub text, false, null and 0. Setters update single fields after
 * construction.
 */
package jp.co.galmemex.bizsd.ui.sidemenu

/**
 * サイドメニューのアイテム項目.
 * @property[ID] 項目ID. 選択された識別子として利用します.
 * @property[mTitle] 項目のタイトル
 * @property[mSubText] 選択部
 */
open class SideMenuItem {

    /**
     * Alias for mID; reading or writing it goes straight through to mID.
     */
    var ID: Int
        get() = mID
        set(value) {
            this.mID = value
        }

    var mTitle: String
    var mSubText: String?
    var mSubChoise: Array<String>
    var mSubSwitch: Boolean
    var mID: Int
    var mType: Int
    var mSubTextFormat: String?
    var mSubNormalizer: NumberNormalizer?
    var mSubNumberMaxInt: Int
    var mSubNumberMaxDec: Int
    /**
     * The only field with an initializer. Constructors that never assign it, such as the
     * nine-argument one, leave the selection at 0.
     */
    var mSubSelection: Int = 0

    /**
     * Unlike the delegating constructors, this one defaults the sub text to "1.00" and the switch
     * to true.
     */
    constructor() {
        mSubChoise = arrayOf<String>()
        mTitle = ""
        mSubText = "1.00"
        mSubTextFormat = null
        mSubNormalizer = null
        mSubNumberMaxInt = 0
        mSubNumberMaxDec = 0
        mSubSelection = 0
        mID = 0                 //項目選択の識別子
        mType = ITEMTYPE_PLAIN
        mSubSwitch = true
    }

    /**
     * Does not touch mSubSelection, so it keeps its initializer value of 0, and the choice list
     * starts empty.
     */
    constructor(
        title: String, type: Int, id: Int, subText: String?,
        subSwitch: Boolean, subTextFormat: String?,
        norm: NumberNormalizer?, maxInt: Int, maxDec: Int) {
        mSubChoise = arrayOf<String>()
        mID = id                 //項目選択の識別子
        mType = type
        mTitle = title
        mSubText = subText
        mSubSwitch = subSwitch
        mSubTextFormat = subTextFormat
        mSubNormalizer = norm
        mSubNumberMaxInt = maxInt
        mSubNumberMaxDec = maxDec
    }

    /**
     * Used for choice rows. The sub text is empty, the switch is false, and defaultIndex is stored
     * without checking it against the bounds of choise.
     */
    constructor(title :String, type :Int, id :Int, choise :Array<String>, defaultIndex :Int) {
        mID = id                 //項目選択の識別子
        mType = type
        mTitle = title
        mSubText = ""
        mSubSelection = defaultIndex      //既定値をセット
        mSubChoise = choise
        mSubSwitch = false
        mSubTextFormat = null
        mSubNormalizer = null
        mSubNumberMaxInt = 0
        mSubNumberMaxDec = 0
    }

    /**
     * Each of these shorter constructors fills the omitted trailing arguments with defaults. For
     * example, SideMenuItem("A", ITEMTYPE_SWITCH, 5) gets sub text "", switch false, a null format
     * and normalizer, and both digit limits set to 0.
     */
    constructor(title: String) : this(title, ITEMTYPE_PLAIN, 0, "", false, null, null, 0, 0) {}
    constructor(title: String, type: Int) :
            this(title, type, 0, "", false, null, null, 0, 0)
    constructor(title: String, type: Int, id: Int) :
            this(title, type, id, "", false, null, null, 0, 0)
    constructor(title: String, type: Int, id: Int, subText: String?) :
            this(title, type, id, subText, false, null, null, 0, 0)
    constructor(title: String, type: Int, id: Int, subText: String?, subSwitch: Boolean) :
            this(title, type, id, subText, subSwitch, null, null, 0, 0)
    constructor(title: String, type: Int, id: Int, subText: String?, subSwitch: Boolean, subTextFormat: String?) :
            this(title, type, id, subText, subSwitch, subTextFormat, null, 0, 0)
    constructor(title: String, type: Int, id: Int, subText: String?,
                subSwitch: Boolean, subTextFormat: String?, normalizer: NumberNormalizer?) :
            this(title, type, id, subText, subSwitch, subTextFormat, normalizer, 0, 0)
    constructor(title: String, type: Int, id: Int, subText: String?,
                subSwitch: Boolean, subTextFormat: String?, normalizer: NumberNormalizer?, maxInt: Int) :
            this(title, type, id, subText, subSwitch, subTextFormat, normalizer, maxInt, 0)

    /**
     * Default returns true; subclasses can override it to react when the row is selected.
     */
    public open fun onSelected(): Boolean { return true }

    fun setSubSwitch(sw: Boolean) {
        mSubSwitch = sw
    }
    fun setSubSelection(selection: Int) {
        mSubSelection = selection
    }
    fun setSubText(subText: String?) {
        mSubText = subText
    }

    /**
     * 数値の正規化処理をするためのインターフェース.
     */
    public interface NumberNormalizer {
        /**
         * Maps a value to its normalized value; any rounding or clamping rule is left to the
         * implementation.
         */
        fun normalize(v: Double): Double
    }

    /**
     * 定数.
     **/
    companion object {
        //項目種別フラグ
        const val ITEMTYPE_PLAIN  = 0x0
        /**
         * Type values sit in the low four bits, state values in bits 4–7, and the option flag in
         * bit 8, so the groups do not share bits. Within the state group, ITEMSTATE_DISABLE (0xf0)
         * includes the ITEMSTATE_EDIT_DISABLE bit (0x10).
         */
        const val ITEMTYPE_HEADER = 0x01
        const val ITEMTYPE_SWITCH = 0x02
        const val ITEMTYPE_NUMBER = 0x03
        const val ITEMTYPE_RADIO  = 0x04

        //項目状態フラグ
        const val ITEMSTATE_NORMAL      = 0x00
        const val ITEMSTATE_EDIT_DISABLE = 0x10
        const val ITEMSTATE_DISABLE     = 0xf0

        //ITEMOPTIONFLAG
        const val ITEMOPTION_SWITCH_CLICKEVENT = 0x100
    }
}
