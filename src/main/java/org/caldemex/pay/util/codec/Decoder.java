package org.caldemex.pay.util.codec;

/**
 * <p>
 * Defines the generic interface for decoding objects.
 * </p>
 * <p>
 * A Decoder is a converter that can take an object and transform it into a
 * Decoder specific source object.
 * </p>
 */
public interface Decoder {

    /**
     * <p>Decodes an object.</p>
     *
     * @param pObject the object to decode
     * @return the "unencoded" version of the object
     * @throws DecoderException A decoder exception can be thrown for any number of reasons. Some good
     *                          candidates are that the parameter passed to this method is null, a parameter passed
     *                          to a delegate decoder does not meet its requirements, the parameter cannot be
     *                          converted to a byte array, or the parameters passed to this decoder cannot be decoded
     *                          successfully. This method may throw a DecoderException to indicate that decoding could not
     *                          be performed, but not for any other reason.
     */
    Object decode(Object pObject) throws DecoderException;
}
