/*
 * Runnable chosen by mode: mode 1 asks the app to connect at once, and every other mode polls
 * subscriptionText once per second, calling openLogin(true, true) as soon as the text is empty.
 * The poll blocks its thread while waiting.
 */
package app.layouteditor;

public final class DelayedTask implements Runnable {

    public final int mode;
    public final PcListFragment screen;

    public DelayedTask(PcListFragment fragment, int mode) {
        this.mode = mode;
        this.screen = fragment;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Poll once a second until the text field is empty, then open the login.
                while (true) {
                    // The check runs before the first sleep, so an already empty field opens the
                    // login with no delay.
                    if (screen.subscriptionText.getText().length() == 0) {
                        screen.app.openLogin(true, true);
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Interruption ends the loop as an unchecked exception, so the login is
                        // not opened.
                        throw new RuntimeException(e);
                    }
                }
                return;
            case 1:
                screen.app.connectNow();
                return;
            default:
                // Same poll as mode 0.
                while (true) {
                    if (screen.subscriptionText.getText().length() == 0) {
                        screen.app.openLogin(true, true);
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
        }
    }
}
