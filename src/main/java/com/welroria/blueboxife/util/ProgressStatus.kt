/*
 * Four visibility states, with two steps between shown and hidden.
 */
package com.welroria.blueboxife.util

enum class ProgressStatus {
    VISIBLE,
    APPEARING,
    HIDING,
    HIDDEN
}
