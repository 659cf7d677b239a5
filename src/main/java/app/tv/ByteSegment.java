/*
 * Holds one media payload with its descriptor and a key-frame flag. Two constructors take the same
 * values in different argument orders.
 */
package app.tv;

public final class ByteSegment{public final byte[] payload;public final PlaylistParser descriptor;public final boolean isKeyFrame;public ByteSegment(byte[] payload,PlaylistParser descriptor,boolean isKeyFrame){this.payload=payload;this.descriptor=descriptor;this.isKeyFrame=isKeyFrame;}public ByteSegment(byte[] data,boolean keyFrame,PlaylistParser metadata){payload=data;descriptor=metadata;isKeyFrame=keyFrame;}}
