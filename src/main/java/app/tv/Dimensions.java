/*
 * Immutable width and height pair; the values are not validated.
 */
package app.tv;

public final class Dimensions { public final int width,height; public Dimensions(int width,int height){this.width=width;this.height=height;} }
