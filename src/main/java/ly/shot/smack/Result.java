/*
 * Names and values used when reading a result element in a server reply. Codes are three-digit
 * strings: 000 is success, other 0xx codes are result failures, 1xx codes are parameter problems,
 * and 999 is an unexpected system error.
 */
package ly.shot.smack;

public class Result {

    public static final String ELEMENT_NAME = "result";

    public static final String CODE_RESULT_SUCCESS = "000";
    public static final String CODE_RESULT_NOT_EXIST = "001";
    public static final String CODE_RESULT_NOT_MATCH = "002";
    public static final String CODE_RESULT_NOT_SUPPORT = "003";
    public static final String CODE_RESULT_EXIT_USER = "004";
    public static final String CODE_RESULT_LOCK_USER = "005";
    public static final String CODE_RESULT_FAIL_JDBC = "006";
    public static final String CODE_PARAM_NOT_EXIST = "100";
    public static final String CODE_PARAM_NOT_DEFINE_CODE = "101";
    public static final String CODE_PARAM_INVALID_FORMAT = "102";
    public static final String CODE_PARAM_NOT_MATCH = "103";
    public static final String CODE_SYSTEM_UNEXPECTED = "999";

    /**
     * ChatHistoryProvider reads these two attributes from the result child of remove and removeall
     * replies, so the message text comes from the display attribute.
     */
    public static final String ATTRNAME_CODE = "code";
    public static final String ATTRNAME_MSG = "display";

}
