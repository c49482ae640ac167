/*
 * Unchecked, so callers need not declare it. The four constructors mirror RuntimeException's
 * combinations of message and cause.
 */
package com.pspdfkit.exceptions;

/**
 * Base of the viewer's runtime exceptions.
 */
public class PSPDFKitException extends RuntimeException {

    public PSPDFKitException() {
    }

    public PSPDFKitException(String message) {
        super(message);
    }

    public PSPDFKitException(String message, Throwable cause) {
        super(message, cause);
    }

    public PSPDFKitException(Throwable cause) {
        super(cause);
    }
}
