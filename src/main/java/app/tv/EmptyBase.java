/*
 * An abstract class with no members; it can't be instantiated directly.
 */
package app.tv;

public abstract class EmptyBase {
}
