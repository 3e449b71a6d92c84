package jp.obririx.android.otp_token;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "jp.obririx.android.otp_token";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "";
    public final static int VERSION_CODE = 6;
    public final static String VERSION_NAME = "1.3.0";
}
