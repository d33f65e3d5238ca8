/*
 * Numeric codes that ApiErrorHandler and ErrorMessages compare against. The three-digit values
 * match HTTP statuses or motion error codes, and the longer ones match the "status" field inside a
 * 400 reply body. The fields are public, static and not final, so any code can reassign them and
 * each comparison reads the value held at call time.
 */
package app.net;

public class ApiCode {

    public static int CODE_465 = 465;
    public static int CODE_467 = 467;
    public static int CODE_468 = 468;
    public static int CODE_472 = 472;
    public static int CODE_476 = 476;
    public static int CODE_477 = 477;
    public static int CODE_478 = 478;


    public static int CODE_101001001 = 101001001;
    public static int CODE_101001002 = 101001002;
    public static int CODE_101001003 = 101001003;
    public static int CODE_101001004 = 101001004;
    public static int CODE_101001005 = 101001005;
    public static int CODE_101001006 = 101001006;
    public static int CODE_101001007 = 101001007;
    public static int CODE_101001008 = 101001008;
    public static int CODE_101001009 = 101001009;
    /**
     * Ten digits, but still within the int range, whose maximum is 2147483647.
     */
    public static int CODE_1010010010 = 1010010010;
    public static int CODE_101002001 = 101002001;
    public static int CODE_101002002 = 101002002;
    public static int CODE_102001001 = 102001001;
    public static int CODE_102001002 = 102001002;
    public static int CODE_102002001 = 102002001;
    public static int CODE_102002002 = 102002002;
    public static int CODE_102002003 = 102002003;

    public static int CODE_4000 = 4000;

    public static int CODE_4001 = 4001;

    /**
     * 401 错误
     */
    public static int CODE_401 = 401;

    public static int CODE_400 = 400;

    public static int CODE_456 = 456;
    public static int CODE_457 = 457;

    public static int CODE_462 = 462;
    public static int CODE_463 = 463;
    public static int CODE_464 = 464;
}
