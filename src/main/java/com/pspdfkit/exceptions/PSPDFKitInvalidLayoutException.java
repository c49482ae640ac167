/*
 * Signals an invalid layout. The four constructors pass the optional message and cause straight
 * through to PSPDFKitException.
 */
package com.pspdfkit.exceptions;

/**
 * Thrown when an invalid layout has been used.
 */
public class PSPDFKitInvalidLayoutException extends PSPDFKitException {

    public PSPDFKitInvalidLayoutException() {
    }

    public PSPDFKitInvalidLayoutException(String message) {
        super(message);
    }

    public PSPDFKitInvalidLayoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public PSPDFKitInvalidLayoutException(Throwable cause) {
        super(cause);
    }
}
