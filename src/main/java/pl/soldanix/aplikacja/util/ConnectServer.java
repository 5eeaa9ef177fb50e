/*
 * Login ignores both arguments and always returns an empty string.
 */
package pl.soldanix.aplikacja.util;

public class ConnectServer {
    public String Login(String login, String password) {
    return  "";
    }

}
