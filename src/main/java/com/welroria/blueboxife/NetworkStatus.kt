package com.welroria.blueboxife

// Class to list possible network statuses

internal enum class NetworkStatus {
    CONNECTED, CONNECTING, DISCONNECTED, ERROR
}
