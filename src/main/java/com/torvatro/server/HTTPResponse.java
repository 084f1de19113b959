/*
 * A mutable holder of status, headers and body stream that a TreeNode fills and HTTPServer.send
 * reads back; nothing here checks the values.
 */
package com.torvatro.server;

import java.io.InputStream;

/**
 * What a node answers to a request; the server sends it.
 */
public class HTTPResponse {
    /**
     * Stays 0 until set; TreeNode's default getResponse sets 404.
     */
    private int         returnCode;
    private String      contentType;
    private long        contentLength;
    private String      contentRange;
    /**
     * Left null, the response has no body and send passes -1 as the length; a set stream is closed
     * by send after copying.
     */
    private InputStream inputStream;

    public void setReturnCode(int code)        { returnCode = code; }
    public void setContentType(String type)    { contentType = type; }
    public void setContentLength(long length)  { contentLength = length; }
    public void setContentRange(String range)  { contentRange = range; }
    public void setInputStream(InputStream is) { inputStream = is; }

    public int         getReturnCode()    { return returnCode; }
    public String      getContentType()   { return contentType; }
    public long        getContentLength() { return contentLength; }
    public String      getContentRange()  { return contentRange; }
    public InputStream getInputStream()   { return inputStream; }
}
