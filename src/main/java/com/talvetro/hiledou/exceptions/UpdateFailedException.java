/*
 * Checked throwable that reports a failed update, and it can wrap the exception that caused it.
 */
package com.talvetro.hiledou.exceptions;

public class UpdateFailedException extends Throwable {
    private static final long serialVersionUID = 2015253268281663344L;

    public UpdateFailedException() {

    }

    public UpdateFailedException(final Exception cause) {
        super(cause);
    }
}
