/*
 * Extends IOException instead of PSPDFKitException, so it is a checked exception for callers on
 * I/O paths.
 */
package com.pspdfkit.exceptions;

import java.io.IOException;

/**
 * Thrown when document password is incorrect.
 */
public class PSPDFKitInvalidPasswordException extends IOException {

    public PSPDFKitInvalidPasswordException() {
    }

    public PSPDFKitInvalidPasswordException(String message) {
        super(message);
    }
}
