package net.yostore.aws.api.exception;

/**
 * Stand-in for the AsusWebStorage SDK's failure (outside code that no registry serves): status is
 * the service's status code, or -1 when no answer came.
 */
public class APIException extends Exception {
    public int status;

    public APIException(int status, String message) {
        super(message);
        this.status = status;
    }
}
