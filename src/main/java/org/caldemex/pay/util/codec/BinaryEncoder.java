/*
 * Narrows the generic Encoder to byte arrays. Implementations turn a byte[] into an encoded byte[]
 * and report failure only through the checked EncoderException.
 */
package org.caldemex.pay.util.codec;

/**
 * Because it extends Encoder, an implementer must also provide encode(Object) alongside the byte[]
 * overload.
 */
public interface BinaryEncoder extends Encoder {

    /**
     * <p>
     * Encodes a <code>byte[]</code> and returns a <code>byte[]</code>
     * </p>
     *
     * @param pArray a <code>byte[]</code> to encode
     * @return A <code>byte[]</code> encoded data.
     * @throws EncoderException An encoder exception may be thrown for any number of reasons. Some good candidates
     *                          are that the parameter passed to this method is null, a parameter passed to a
     *                          delegate encoder does not meet its requirements, or the parameter cannot be converted
     *                          to an encodable form. The method may throw an EncoderException to indicate that
     *                          encoding could not be performed, but not for any other reason.
     */
    byte[] encode(byte[] pArray) throws EncoderException;
}
