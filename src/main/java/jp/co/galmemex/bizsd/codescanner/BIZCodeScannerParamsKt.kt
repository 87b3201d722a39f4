@file:JvmName("BIZCodeScannerParamsKt")

package jp.co.galmemex.bizsd.codescanner

/**
 * 背面カメラ（メインカメラ）を使う
 */
const val SOURCE_TYPE_REAR_CAMERA = 2

/**
 * 前面カメラ（セルフィーカメラ）を使う
 */
const val SOURCE_TYPE_FRONT_CAMERA = 3
