/*
 * Shared camera-capture constants: default maximum zoom and touch-focus time in milliseconds.
 */
@file:JvmName("BIZCameraCaptureKt")

package jp.co.galmemex.bizsd.widget

internal const val DEFAULT_MAX_ZOOM = 5f

internal const val TOUCH_FOCUS_TIME_MS = 7000L
