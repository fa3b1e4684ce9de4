/*
 * Holds the two version strings the server reports, one for its report engine and one for its REST
 * API. A client can compare them with the versions it was built for, as the example program prints
 * them side by side.
 */
package DraleTix.Model;

/**
 * The versions of the server
 */
public class VersionInfo {

    private String engineVersion;
    private String serviceVersion;

    /**
     * Returns the server's report engine version
     * @return the engine version
     */
    public String getEngineVersion() {
        return engineVersion;
    }

    /**
     * Sets the server's report engine version
     * @param engineVersion the engine version
     */
    public void setEngineVersion(String engineVersion) {
        this.engineVersion = engineVersion;
    }

    /**
     * Returns the server's REST API version
     * @return the service version
     */
    public String getServiceVersion() {
        return serviceVersion;
    }

    /**
     * Sets the server's REST API version
     * @param serviceVersion the service version
     */
    public void setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }
}
