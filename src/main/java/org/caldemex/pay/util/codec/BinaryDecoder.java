package org.caldemex.pay.util.codec;

/**
 * <p>
 * Defines the interface for decoders that decode byte arrays into byte arrays.
 * </p>
 */
public interface BinaryDecoder extends Decoder {

    /**
     * <p>
     * Decodes a {@code byte[]} and returns a {@code byte[]}.
     * </p>
     *
     * @param pArray a <code>byte[]</code> to decode
     * @return a <code>byte[]</code>.
     * @throws DecoderException A decoder exception can be thrown for any number of reasons. Some good
     *                          candidates are that the parameter passed to this method is null, a parameter passed
     *                          to a delegate decoder does not meet its requirements, the parameter cannot be
     *                          converted to a byte array, or the parameters passed to this decoder cannot be decoded
     *                          successfully. This method may throw a DecoderException to indicate that decoding could not
     *                          be performed, but not for any other reason.
     */
    byte[] decode(byte[] pArray) throws DecoderException;
}
