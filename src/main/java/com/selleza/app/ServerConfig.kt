package com.selleza.app

internal object ServerConfig {
    /**
     * The first entry of WS_ENDPOINTS. MainActivity connects to PRODUCTION_WS, so that is tried
     * before it.
     */
    const val FALLBACK_WS = "ws://game-server.example:8080/aw/ws"
    const val PRODUCTION_WS = "wss://game-server.example/aw/ws"
    const val HOST_HEADER = "game-server.example"

    /** Endpoints tried in order; the raw-IP entry sends [HOST_HEADER] as its Host header. */
    val WS_ENDPOINTS = listOf(
        Endpoint(FALLBACK_WS),
        Endpoint(PRODUCTION_WS),
        Endpoint(FALLBACK_WS_IP, hostHeader = HOST_HEADER),
    )

    const val DEFAULT_PORT = 8090

    /** JVM system property that, when set, replaces every endpoint above with its URL. */
    const val WS_OVERRIDE_PROPERTY = "selleza.ws"

    const val FALLBACK_WS_IP = "ws://203.0.113.10:8080/aw/ws"

    /**
     * hostHeader stays null when the URL already names the host; only the raw-IP entry sets it.
     */
    data class Endpoint(val url: String, val hostHeader: String? = null)
}
