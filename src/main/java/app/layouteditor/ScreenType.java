/*
 * Constants naming each screen; LoginScreen, ReconnectScreen and RootScreen return LOGIN,
 * RECONNECT and ROOT from getType().
 */
package app.layouteditor;

/** PageManager page identifiers. */
public enum ScreenType {
    AVSETTINGS,
    EULA,
    FAVORITES,
    GENERAL_SETTINGS,
    INFO,
    INGAME_EDIT,
    INIT,
    LAYOUT_EDITOR,
    LAYOUT_SELECTION,
    LOGIN,
    PCLIST,
    WEB_BROWSER,
    CREATE_ACCOUNT,
    ROOT,
    RECONNECT,
    TUTORIAL,
    EMPTY
}
