/*
 * Checked exception carrying a user-facing message for device-protocol failures.
 */
package app.comm;

public final class ZkException extends Exception {

    public ZkException(String message) {
        super(message);
    }

    /**
     * The int argument is ignored; only the message is kept.
     */
    public ZkException(String message, int i) {
        super(message);
    }
}
