/*
 * Holds what a caller posts to the server: the template file's bytes, the wanted output format and
 * an optional tag of the caller's own. One object serves the document, metrics and tag-tree jobs,
 * and only the document job uses the format. The byte array is stored and returned as given, so
 * later changes to the caller's array show through.
 */
package DraleTix.Model;

/**
 * A template that is posted to the server to generate a document, its metrics or its tag tree
 */
public class Template {

    private byte[] data;
    private String outputFormat;
    private String tag;

    /**
     * Returns the template file
     * @return the bytes of the template file
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Sets the template file
     * @param data the bytes of the template file
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Returns the format of the document to generate, for example "pdf"
     * @return the output format
     */
    public String getOutputFormat() {
        return outputFormat;
    }

    /**
     * Sets the format of the document to generate; only a document needs it
     * @param outputFormat the output format, for example "pdf"
     */
    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    /**
     * Returns the caller's own label, which the server hands back on the job
     * @return the tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * Sets the caller's own label, which the server hands back on the job
     * @param tag the tag
     */
    public void setTag(String tag) {
        this.tag = tag;
    }
}
