/*
 * Plain holder for a username and remember-password flag, unset initially.
 */
package app.layouteditor;

public final class LoginCredentials {

    public String username = null;
    public boolean rememberPassword = false;
}
