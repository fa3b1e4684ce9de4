/*
 * Holds the error body the server sends with a failed call: a type naming the kind of failure,
 * such as NotFoundException in the tests, and a readable message.
 */
package DraleTix.Model;

/**
 * The body of an error answer from the server
 */
public class ServiceError {

    private String type;
    private String message;

    /**
     * Returns the kind of error
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the kind of error
     * @param type the type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns what went wrong
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets what went wrong
     * @param message the message
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
