package com.torvatro.calypso;

import com.torvatro.server.HTTPResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * A node of the tree that is shared with the DVRs: a container or an item.
 */
public abstract class TreeNode {
    protected String   name;
    protected String   majorType;
    protected String   minorType;
    protected TreeNode parent;

    public TreeNode (TreeNode parent) {
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return majorType + "/" + minorType;
    }

    /**
     * The user of the plug-in root above this node.
     */
    public String getUser() {
        // Walks up to the nearest node that overrides this; with no parent it gives null.
        return parent == null ? null : parent.getUser();
    }

    /**
     * The Root's path is empty, so a video reads "/share/file".
     */
    public String getURLEncodedPath() {
        // Only the Root has no parent; its empty path makes its children read "/name".
        if (parent == null) {
            return "";
        }
        try {
            // Each component is form-encoded, so "my videos" becomes "my+videos"; the server's
            // find decodes it back with URLDecoder.
            return parent.getURLEncodedPath() + "/" + URLEncoder.encode(pathComponent(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static String XMLEncode(String s) {
        // '&' is replaced first so the '&' of the entities added after it is not encoded again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public abstract boolean isContainer();
    public abstract List    getItems() throws IOException;
    public abstract String  pathComponent();
    public abstract boolean hasPathComponent(String s);

    public void stop() {
    }

    /**
     * Nodes without content answer 404.
     */
    public HTTPResponse getResponse(CalypsoRequest request) throws IOException {
        HTTPResponse response = new HTTPResponse();
        response.setReturnCode(404);
        return response;
    }

    /**
     * Prints this container as an item of its parent's listing.
     */
    public void printAsItem(PrintWriter pw) throws IOException {
        // The Url sits in XML text, so its '&' is written as &amp; and the URL-encoded path is
        // XML-encoded too.
        pw.print(
            "  <Item>\n" +
            "    <Details>\n" +
            "      <Title>" + XMLEncode(getName()) + "</Title>\n" +
            "      <ContentType>" + getType() + "</ContentType>\n" +
            "    </Details>\n" +
            "    <Links>\n" +
            "      <Content>\n" +
            "        <Url>/TiVoConnect?Command=QueryContainer&amp;Container=" + XMLEncode(getURLEncodedPath()) + "</Url>\n" +
            "      </Content>\n" +
            "    </Links>\n" +
            "  </Item>\n");
    }
}
