/*
 * Runs the account request off the UI thread and leaves a numeric outcome in result for the thread
 * that joins it. run() passes the screen's name and password to session.loginUser, which fills a
 * response buffer, and on a return of 0 the text is matched against known phrases in order.
 */
package app.layouteditor;

import app.remote.RemoteSession;

public final class CreateAccountTask extends Thread {

    // Variables & objects
    public final CreateAccountScreen createAccountScreen;

    // Has to be public
    public int result;

    public CreateAccountTask(CreateAccountScreen createAccountScreen) {
        this.result = -1;
        this.createAccountScreen = createAccountScreen;
    }

    @Override
    public final void run() {
        StringBuilder response = new StringBuilder();

        if (RemoteSession.instance.session.loginUser(createAccountScreen.loginNameField.getText().toString(), createAccountScreen.passwordField.getText().toString(), response) == 0) {
            if (response.toString().contains("User created")) {
                result = 0;
            } else if (response.toString().contains("Email cannot be empty")) {
                result = -2;
            } else if (response.toString().contains("Email already exist")) {
                result = -3;
            } else {
                result = -1;
            }
        } else {
            result = -1;
        }
    }
}
