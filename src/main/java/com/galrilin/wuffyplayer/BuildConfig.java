package com.galrilin.wuffyplayer;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.galrilin.wuffyplayer";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 33;
    public static final String VERSION_NAME = "1.30";
    public static final String PANEL_URL = "https://epg-panel.example/app/";

}
