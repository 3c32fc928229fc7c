package fenrolix.com.taxilibrary.utils.common;

/** Texts the library shows; the app may replace them with its own resources at start. */
public class CommonString {
    public static String ERROR_NETWORK = "网络错误，请重试";
}
