/*
 * Pairs a web source view with its gesture state in two final fields.
 */
package app.tv;

public final class SourceBinding {
    public final WebSourceView view;
    public final GestureState loader;

    public SourceBinding(WebSourceView view, GestureState loader) {
        this.view = view;
        this.loader = loader;
    }
}
