@file:JvmName("BBPaPauseKt")

package com.welroria.blueboxife.contenthandler

/**
 * Public top-level flag, compiled into BBPaPauseKt.
 */
const val ENCRYPTED : Boolean = true

/**
 * Log tag shared by the PA pause classes in this package.
 */
internal const val TAG = "PAPAUSE"
