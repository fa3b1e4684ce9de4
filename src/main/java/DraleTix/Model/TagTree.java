/*
 * Holds the server's tag-tree answer for a posted template: the job's guid, the caller's tag and
 * the template's tags as one XML string. The XML is kept as raw text, so callers parse it
 * themselves if they need its structure.
 */
package DraleTix.Model;

/**
 * The tag tree of a posted template
 */
public class TagTree {

    private String guid;
    private String tag;
    private String xml;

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
     * Returns the template's tags as an XML tree
     * @return the xml
     */
    public String getXml() {
        return xml;
    }

    /**
     * Sets the template's tags as an XML tree
     * @param xml the xml
     */
    public void setXml(String xml) {
        this.xml = xml;
    }
}
