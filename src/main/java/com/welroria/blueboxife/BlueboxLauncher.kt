package com.welroria.blueboxife

private const val TAG = "BB-BBLAUNCHER"
