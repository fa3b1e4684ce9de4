/*
 * Carries the message of a failed REST call together with the HTTP status of the server's answer.
 * The two-argument constructor records that status. The one-argument constructor leaves the field
 * at Java's default of 0, which is how getHttpStatusCode signals that no answer status exists.
 */
package DraleTix.Api;

/**
 * Reports an error from a call to the REST server
 */
public class ApiException extends Exception {

    /**
     * The HTTP status code of the server's answer, 0 where none was given.
     */
    private int httpStatusCode;

    /**
     * Construct an ApiException
     * @param message describes the error
     * @param httpStatusCode is the REST API server status code
     */
    public ApiException(String message, int httpStatusCode) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * Construct an ApiException
     * @param message describes the error
     */
    public ApiException(String message) {
        super(message);
    }

    /**
     * Returns the HTTP status code of the server's answer
     * @return the status code, 0 where none was given
     */
    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
