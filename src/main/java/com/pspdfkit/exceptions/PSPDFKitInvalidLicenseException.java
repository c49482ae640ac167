package com.pspdfkit.exceptions;

/**
 * Exception that is thrown when an invalid license is used.
 */
public class PSPDFKitInvalidLicenseException extends PSPDFKitException {

    /**
     * Provides the four usual constructors, each handing its message and cause to
     * PSPDFKitException.
     */
    public PSPDFKitInvalidLicenseException() {
    }

    public PSPDFKitInvalidLicenseException(String message) {
        super(message);
    }

    public PSPDFKitInvalidLicenseException(String message, Throwable cause) {
        super(message, cause);
    }

    public PSPDFKitInvalidLicenseException(Throwable cause) {
        super(cause);
    }
}
