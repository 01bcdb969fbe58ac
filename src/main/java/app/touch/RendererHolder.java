/*
 * Holds one SpriteManager shared through a static field, built when the class is first
 * initialized.
 */
package app.touch;

public abstract class RendererHolder {
    public static final SpriteManager renderer;

    static {
        renderer = new SpriteManager();
    }
}
