package fenrolix.com.taxilibrary.network;

/**
 * Error codes of the server's envelope (see HttpService) that the app checks. Success is 1.
 */
public enum AppErrorEnums {
    /** Missing or unknown token: the user must log in again. */
    APP_TOKEN_INVALID(-10),
    /** Red-bag tasks: the user does not follow the official account. */
    NOT_FOLLOW_OFFICIAL(-43),
    /** Red-bag tasks: the user did not log in through WeChat. */
    NOT_WECHAT_LOGIN(-45),
    /** checkActivate: the device is not activated. */
    DEVICE_NOT_ACTIVATED(-49);

    private final int code;

    AppErrorEnums(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
