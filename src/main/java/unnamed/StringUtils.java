/*
 * Provides small string checks. isNumeric accepts an optional leading minus followed by digits
 * valid in the radix (base 10 by default). isBoolean matches exactly "true" or "false", and
 * isNotEmpty rejects null and "".
 */
package unnamed;

public class StringUtils {

    public static boolean isNumeric(String str) {
        return isNumeric(str, 10);
    }

    public static boolean isNumeric(String str, int radix) {
        boolean isNumber = false;
        // str is dereferenced, so null throws. "" and a lone "-" return false, "-12" returns true,
        // and "ff" is true only with radix 16.
        if (!str.isEmpty()) {
            for (int i = 0; i < str.length(); i++) {
                if (i == 0 && str.charAt(i) == '-') {
                    if (str.length() == 1) {
                        return isNumber;
                    }
                } else if (Character.digit(str.charAt(i), radix) < 0) {
                    return isNumber;
                }
            }
            isNumber = true;
        }
        return isNumber;
    }

    public static boolean isBoolean(String str) {
        return str != null && (str.equals("true") || str.equals("false"));
    }

    public static boolean isNotEmpty(String str) {
        return str != null && !str.equals("");
    }
}
