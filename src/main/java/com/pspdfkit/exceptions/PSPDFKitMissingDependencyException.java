/*
 * Signals that a required dependency is absent. Each constructor forwards its message, cause or
 * both to PSPDFKitException unchanged.
 */
package com.pspdfkit.exceptions;

/**
 * Thrown when a required dependency is missing.
 */
public class PSPDFKitMissingDependencyException extends PSPDFKitException {

    public PSPDFKitMissingDependencyException() {
    }

    public PSPDFKitMissingDependencyException(String message) {
        super(message);
    }

    public PSPDFKitMissingDependencyException(String message, Throwable cause) {
        super(message, cause);
    }

    public PSPDFKitMissingDependencyException(Throwable cause) {
        super(cause);
    }
}
