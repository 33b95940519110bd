package com.welroria.blueboxife

// Class to list possible network statuses

enum class NetworkStatus {
    /**
     * BlueboxLauncher's listener treats ERROR the same way as DISCONNECTED.
     */
    CONNECTED, CONNECTING, DISCONNECTED, ERROR
}
