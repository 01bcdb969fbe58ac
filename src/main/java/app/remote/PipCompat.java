/*
 * Static helpers for picture-in-picture builders, turning seamless resizing on and auto-enter off,
 * plus a call that reads the game manager's current game mode.
 */
package app.remote;

import android.app.GameManager;
import android.app.PictureInPictureParams;

public abstract class PipCompat {

    public static void readGameMode(GameManager gameManager) {
        int gameMode = gameManager.getGameMode();
    }

    public static void enableSeamlessResize(PictureInPictureParams.Builder pipBuilder) {

        pipBuilder.setSeamlessResizeEnabled(true);
    }

    public static void disableAutoEnter(PictureInPictureParams.Builder pipBuilder) {

        pipBuilder.setAutoEnterEnabled(false);
    }

}
