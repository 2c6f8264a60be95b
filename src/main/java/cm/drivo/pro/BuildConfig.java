package cm.drivo.pro;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cm.drivo.pro";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 17;
    public static final String VERSION_NAME = "1.6.1";
    public static final String TIKTOK_APP_ID = "";
    public static final String TIKTOK_TT_APP_ID = "";
    public static final String TIKTOK_ACCESS_TOKEN = "";
    public static final boolean TIKTOK_DEBUG = false;
}
