/*
 * Holds the metadata the server returns for a generated document: the job's guid, the caller's tag
 * echoed back and the names of the tags found in the template. Getters and setters fill it from
 * the reply. The static convertNullToEmptyList then fixes up a freshly read object, so callers can
 * iterate getTags without a null check.
 */
package DraleTix.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Information about a generated document
 */
public class DocumentMeta {

    private String guid;
    private String tag;
    private List<String> tags;

    /**
     * Sets a null tags list to an empty list
     * @param documentMeta the object read from the server
     * @return the same object
     */
    public static DocumentMeta convertNullToEmptyList(DocumentMeta documentMeta) {
        // Only a null list is replaced; an existing list, even an empty one, is kept. The same
        // instance comes back, so the call can wrap a read inline.
        if (documentMeta.tags == null)
            documentMeta.tags = new ArrayList<>();
        return documentMeta;
    }

    /**
     * Returns the id the server gave this job
     * @return the guid
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Sets the id the server gave this job
     * @param guid the guid
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Returns the caller's label from the posted template
     * @return the tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * Sets the caller's label from the posted template
     * @param tag the tag
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Returns the names of the tags in the template that the document was made from
     * @return the tag names
     */
    public List<String> getTags() {
        return tags;
    }

    /**
     * Sets the names of the tags in the template that the document was made from
     * @param tags the tag names
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
