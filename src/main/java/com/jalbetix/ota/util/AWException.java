/*
 * Exception carrying a string code beside its message; getCode returns an empty string when the
 * code is null.
 */
package com.jalbetix.ota.util;

public class AWException extends Exception {

    public static final String CODE_WARNING_OLD_MCU_VERSION = "warning_old_mcu_version";

    String _code;

    public AWException(String code, String message) {
        super(message);
        _code = code;
    }

    public String getCode() {
        if (_code != null)
            return _code;
        return "";
    }
}
