package DraleTix.Api;

import DraleTix.Model.ServiceError;

/**
 * Wraps an errors returned from the server
 */
public class ServerException extends ApiException{

    /**
     * Copied from the ServiceError when constructed. Both constructors read serviceError directly,
     * so passing null throws NullPointerException before any field is set.
     */
    private String type;

    /**
     * Construct a ServerException
     * @param serviceError is a DraleTix.Model.ServiceError object that describes the error
     * @param httpStatusCode is the REST API server status code
     */
    public ServerException(ServiceError serviceError, int httpStatusCode){
        super(serviceError.getMessage(), httpStatusCode);
        type = serviceError.getType();
    }

    /**
     * Construct a ServerException
     *
     * @param serviceError is a DraleTix.Model.ServiceError object that describes the error
     */
    public ServerException(ServiceError serviceError){
        super(serviceError.getMessage());
        type = serviceError.getType();
    }

    /**
     * Returns the type of the ServiceError object
     * @return the type
     */
    public String getType(){
        return type;
    }
}
