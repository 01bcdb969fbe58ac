package app.controls;

/**
 * Holds the one TextureCatalog, created when the class is first loaded.
 */
public abstract class TextureCatalogHolder {
    public static final TextureCatalog instance;

    static {
        instance = new TextureCatalog();
    }
}
