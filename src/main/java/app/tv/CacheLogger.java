/*
 * Declares an empty final class with no fields or methods.
 */
package app.tv;

public final class CacheLogger {
}
