/*
 * Immutable pairing of a name with a UiConfig source.
 */
package app.tv;

public final class SourceHolder {
    public final String name;
    public final UiConfig source;
    public SourceHolder(String n, UiConfig s) { name=n; source=s; }
}
