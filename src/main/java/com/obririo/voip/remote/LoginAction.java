/*
 * Splits a "name=value" string into a function name and a value, with the value empty when there
 * is no "=".
 */
package com.obririo.voip.remote;

public class LoginAction {

    private String function;
    private String value;

    private LoginAction(String function, String value) {
        this.function = function;
        this.value = value;
    }

    /**
     * For example, "sip_config_changed=1" gives function "sip_config_changed" and value "1".
     * "full_contact_match" gives value "". "a=b=c" gives value "b", and the rest is dropped.
     */
    public static LoginAction createLoginAction(String functionStr) {
        String[] functionArray = functionStr.split("=");
        String function = functionArray[0];
        String value = "";
        if (functionArray.length >= 2) {
            value = functionArray[1];
        }
        return new LoginAction(function, value);
    }

    public String getFunction() {
        return function;
    }

    public String getValue() {
        return value;
    }
}
