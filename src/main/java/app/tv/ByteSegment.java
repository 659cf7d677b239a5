package app.tv;

/**
 * Both constructors set the same three fields; only the parameter order differs.
 */
public final class ByteSegment{public final byte[] payload;public final PlaylistMetadata descriptor;public final boolean isKeyFrame;public ByteSegment(byte[] payload,PlaylistMetadata descriptor,boolean isKeyFrame){this.payload=payload;this.descriptor=descriptor;this.isKeyFrame=isKeyFrame;}public ByteSegment(byte[] data,boolean keyFrame,PlaylistMetadata metadata){payload=data;descriptor=metadata;isKeyFrame=keyFrame;}}
