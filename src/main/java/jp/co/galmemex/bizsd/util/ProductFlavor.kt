/*
 * Fixes the product type at SD, so isSD is always true and isHT always false.
 */
package jp.co.galmemex.bizsd.util

/**
 * 情報管理クラス
 *
 * 製品の種別の厳格化
 */
object ProductFlavor {
    enum class Type {
        Unknown,    //未知
        SD,
        HT
    }

    @JvmStatic
    val type: Type = Type.SD

    @JvmStatic
    val isSD : Boolean = type == Type.SD

    @JvmStatic
    val isHT : Boolean = type == Type.HT
}
