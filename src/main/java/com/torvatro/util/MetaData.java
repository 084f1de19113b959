/*
 * Parses a .TiVo file's metadata XML once, in the constructor, with the JDK DOM parser. Each
 * getter then looks up one element name anywhere in the document. get returns the first such
 * element's trimmed text, and getLong and getCaptureDate parse that text as a decimal long.
 */
package com.torvatro.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The metadata of a .TiVo file, from its XML: each getter reads the first element of its own
 * name. An absent element gives null or 0.
 */
public class MetaData {
    private Document doc;

    public MetaData(byte[] xml) throws IOException {
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new IOException("Unable to parse meta data: " + e);
        }
    }

    private String get(String tagName) {
        // The search covers the whole document in order, and getTextContent joins all descendant
        // text, so nested markup is flattened.
        NodeList list = doc.getElementsByTagName(tagName);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    private long getLong(String tagName) {
        String value = get(tagName);
        // Long.parseLong throws NumberFormatException on a non-numeric value; only a missing
        // element gives 0.
        return value == null ? 0 : Long.parseLong(value);
    }

    public String getTitle()         { return get("title"); }
    public long   getSize()          { return getLong("size"); }
    public long   getDuration()      { return getLong("duration"); }
    public String getEpisodeTitle()  { return get("episodeTitle"); }
    public String getDescription()   { return get("description"); }
    public String getSourceChannel() { return get("sourceChannel"); }
    public String getSourceStation() { return get("sourceStation"); }
    public String getProgramId()     { return get("programId"); }
    public String getSeriesId()      { return get("seriesId"); }
    public String getEpisodeNumber() { return get("episodeNumber"); }

    /**
     * The element holds seconds since the epoch.
     */
    public Date getCaptureDate() {
        String value = get("captureDate");
        // Converts seconds to milliseconds: 1000000 becomes 1000000000 ms.
        return value == null ? null : new Date(Long.parseLong(value) * 1000);
    }
}
