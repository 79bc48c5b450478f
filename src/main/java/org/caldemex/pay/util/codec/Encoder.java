package org.caldemex.pay.util.codec;

/**
 * <p>
 * Defines the generic interface for encoding objects.
 * </p>
 */
public interface Encoder {

    /**
     * <p>
     * Encodes an "Object" and returns the encoded content.
     * </p>
     *
     * @param pObject the object to encode
     * @return the encoded content as an Object
     * @throws EncoderException An encoder exception may be thrown for any number of reasons. Some good candidates
     *                          are that the parameter passed to this method is null, a parameter passed to a
     *                          delegate encoder does not meet its requirements, or the parameter cannot be converted
     *                          to an encodable form. The method may throw an EncoderException to indicate that
     *                          encoding could not be performed, but not for any other reason.
     */
    Object encode(Object pObject) throws EncoderException;
}
