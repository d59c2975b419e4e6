package com.selleza.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.selleza.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 18;
    public static final String VERSION_NAME = "0.5.5";
    public static final String DEFAULT_WS_URL = "ws://game.example:8080/aw/ws";
    public static final String FALLBACK_WS_URL = "wss://game.example/aw/ws";
}
