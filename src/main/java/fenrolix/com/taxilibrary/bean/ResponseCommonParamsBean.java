/*
 * Holds a server answer's status; HttpService builds one from each envelope's code and errorStr
 * and passes it to the callback.
 */
package fenrolix.com.taxilibrary.bean;

/** The code and error text of a server answer (code 1 is success). */
public class ResponseCommonParamsBean {
    private int code;
    private String errorStr;

    /**
     * Leaves code 0, which is not the success code.
     */
    public ResponseCommonParamsBean() {
    }

    public ResponseCommonParamsBean(int code, String errorStr) {
        this.code = code;
        this.errorStr = errorStr;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getErrorStr() {
        return errorStr;
    }

    public void setErrorStr(String errorStr) {
        this.errorStr = errorStr;
    }

    @Override
    public String toString() {
        return "code=" + code + " errorStr=" + errorStr;
    }
}
