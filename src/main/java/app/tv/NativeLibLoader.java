package app.tv;

public abstract class NativeLibLoader {
    // Reading this field forces the class to load the native TLS library.
    public static final int DEFAULT_FLAGS;

    static {
        // It is assigned here rather than at the declaration, so it is no compile-time constant
        // and reading it runs this block.
        DEFAULT_FLAGS=0;
        System.loadLibrary("ntvtls");
    }
}
