/*
 * Checked exception for encoding failures. It carries only a descriptive message.
 */
package org.caldemex.pay.util.codec;

/**
 * <p>
 * Exception thrown during methods of the {@link Encoder} interface or its descendants.
 * </p>
 */
public class EncoderException extends Exception {

    /**
     * A fixed id keeps serialized instances compatible while the class is unchanged.
     */
    private static final long serialVersionUID = 639276068312354225L;

    /**
     * Creates a new instance of this class with descriptive message.
     *
     * @param pMessage The descriptive message explaining this exception's cause.
     */
    public EncoderException(String pMessage) {
        super(pMessage);
    }
}
