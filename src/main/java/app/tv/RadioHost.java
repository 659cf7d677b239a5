package app.tv;

import java.lang.reflect.Constructor;
import java.util.HashSet;

/**
 * One loaded radio UI jar: its class loader, the entry constructor (Context, ClassLoader), its
 * SHA-256 and version, the styles it declares and the styles already initialised.
 */
public final class RadioHost {
    public final ClassLoader constructorArg;
    public final Constructor<?> constructor;
    public final String sha256;
    public final int version;
    public final HashSet supportedStyles;
    public final HashSet loadedStyles = new HashSet();

    public RadioHost(ClassLoader loader, Constructor<?> constructor, String sha256, int version, HashSet styles) {
        this.constructorArg = loader;
        this.constructor = constructor;
        this.sha256 = sha256;
        this.version = version;
        this.supportedStyles = styles;
    }
}
