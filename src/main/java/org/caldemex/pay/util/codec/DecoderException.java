/*
 * Checked exception for decoding failures. It carries only a descriptive message.
 */
package org.caldemex.pay.util.codec;

/**
 * <p>
 * Exception thrown during methods of the {@link Decoder} interface or its descendants.
 * </p>
 */
public class DecoderException extends Exception {

    /**
     * A fixed id keeps serialized instances compatible while the class is unchanged.
     */
    private static final long serialVersionUID = -8524444543640582985L;

    /**
     * Creates a new instance of this class with descriptive message.
     *
     * @param pMessage The descriptive message explaining this exception's cause.
     */
    public DecoderException(String pMessage) {
        super(pMessage);
    }
}
