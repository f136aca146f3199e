/*
 * Checked exception that the remote-debug code uses for failed sends and unparsable messages; it
 * wraps either a message or a cause.
 */
package com.lanvino.common.controller.remotedebug;

public class RemoteDebugException extends Exception {
    private static final long serialVersionUID = 1L;

    public RemoteDebugException() {
        super();
    }

    public RemoteDebugException(String message) {
        super(message);
    }

    public RemoteDebugException(Throwable cause) {
        super(cause);
    }
}
