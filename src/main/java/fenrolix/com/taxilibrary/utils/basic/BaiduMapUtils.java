package fenrolix.com.taxilibrary.utils.basic;

/**
 * Names used with the Baidu map and location SDK.
 */
public class BaiduMapUtils {
    /** Baidu's BD09 longitude/latitude coordinate type, as the location option takes it. */
    public static final String COOR_BD09LL = "bd09ll";
}
