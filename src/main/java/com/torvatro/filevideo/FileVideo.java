/*
 * Represents one video file as a leaf of the shared tree and serves it over HTTP. The constructor
 * reads metadata once: a .TiVo file must yield TiVo metadata or construction fails, while .mpeg
 * and .mpg files without it fall back to properties from the MPEG stream plus the file's own size
 * and modification time. printAsItem writes the cached fields as an XML Item whose links lead back
 * to getResponse. getResponse either returns the public metadata XML for a /TiVoVideoDetails
 * request or streams the file from an optional byte offset. A hidden marker file beside the video
 * switches the listing to an in-progress state.
 */
package com.torvatro.filevideo;

import com.torvatro.calypso.CalypsoRequest;
import com.torvatro.calypso.TreeNode;
import com.torvatro.server.HTTPResponse;
import com.torvatro.util.Debug;
import com.torvatro.util.MetaData;
import com.torvatro.util.MpegFile;
import com.torvatro.util.SafeFileInputStream;
import com.torvatro.util.TiVoCharset;
import com.torvatro.util.TiVoFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * This class represents a tivo video file in the file system
 */
public class FileVideo extends TreeNode {

    private File             file        = null;
    private String           title       = null;
    private long             sourceSize  = 0;
    private long             duration    = 0;
    private Date             captureDate = null;
    private String           episodeTitle= null;
    private String           description = null;
    private String           sourceChannel = null;
    private String           sourceStation = null;
    private String           programId = null;
    private String           seriesId = null;
    private String           episodeNumber = null;
    
    /**
     * Set only when TiVo metadata was read; getTiVoVideoDetails returns null whenever it is null.
     */
    private TiVoFile tivoFile = null;
    
    public static class VideoFileFilter implements FilenameFilter {
        /**
         * Matches on the lowercased name's suffix, so "Show.MPG" is accepted; the directory
         * argument is not consulted.
         */
        public boolean accept(File d, String name) {

            return (name.toLowerCase().endsWith(".tivo") ||
                    name.toLowerCase().endsWith(".mpeg") ||
                    name.toLowerCase().endsWith(".mpg"));
        }
    };

    public FileVideo(File f, TreeNode parent, String mak) throws IOException {
        super(parent);
        majorType = "video";
        minorType = "x-tivo-mpeg";
        
        file = f;
        
        // Try to read TiVo metadata; other video files fall back to
        // properties read from the MPEG file itself.
        
        MetaData metadata;
        // Any exception here, not just IOException, sends the file down the fallback path below.
        try {
            tivoFile = new TiVoFile(file.getAbsolutePath(), mak);
            metadata = tivoFile.getMetaData();
            Debug.println(7, "FileVideo: made new video with title: " + metadata.getTitle());
        } catch (Exception e) {

            // a .TiVo file without readable metadata is rejected
            if (file.getName().toLowerCase().endsWith(".tivo")) {
                // The IOException goes to the caller: the root listing skips just this file, while
                // a FileDir rebuild is abandoned as a whole.
                String message = "Unable to find meta data from .TiVo file: "+file.getAbsolutePath()+" with exception: "+e;
                Debug.println(5, message);
                throw new IOException(message);
            }

            // Only non-.TiVo files reach here on failure, leaving tivoFile null so no
            // TiVoVideoDetails link is offered for them.
            metadata = null;
            tivoFile = null;
        }

        if (metadata == null) {
            // In the fallback, size and capture date come from the file system, duration stays 0,
            // and minorType becomes "mpeg" instead of "x-tivo-mpeg".
            MpegFile mpegFile = new MpegFile(file, getUser());
            Properties properties = mpegFile.getProperties();
            
            title       = properties.getProperty("title");
            description = properties.getProperty("description");
            sourceSize  = file.length();
            captureDate = new Date(file.lastModified());
            minorType = "mpeg";
        } else {
            title       = metadata.getTitle();
            sourceSize  = metadata.getSize();
            duration    = metadata.getDuration();
            captureDate = metadata.getCaptureDate();
            episodeTitle= metadata.getEpisodeTitle();
            description = metadata.getDescription();
            sourceChannel=metadata.getSourceChannel();
            sourceStation=metadata.getSourceStation();
            programId   = metadata.getProgramId();
            seriesId    = metadata.getSeriesId();
            episodeNumber=metadata.getEpisodeNumber();
        }

        // When no usable name is set (null, empty or "ASCII"), it is taken from the file name:
        // "show.part1.mpg" becomes "show.part1", while ".mpg" has its dot at index 0 and is kept
        // whole.
        if (name == null || name.length() == 0 || name.equals("ASCII")) {
            String filename = f.getName();
            int pos = filename.lastIndexOf('.');
            if (pos > 0) {
                name = filename.substring(0, pos);
            } else {
                name = filename;
            }
        }
    }


    /**
     * Yields null for a non-TiVo file or when reading throws; printAsItem and getResponse both
     * call it, so the XML is read again on each call.
     */
    private byte[] getTiVoVideoDetails() {
        byte[] returnValue = null;
        
        // only .TiVo files have public metadata
        if (tivoFile == null) {
            return null;
        }
        try {
            returnValue = tivoFile.getPublicMetaDataXML();
        } catch (Exception e) {
            // we'll return nothing
        }
        return returnValue;
    }
    
    public HTTPResponse getResponse(CalypsoRequest request) throws IOException {
        // Requests under /TiVoVideoDetails get the metadata XML; every other request streams the
        // file itself.
        if (request.URL.startsWith("/TiVoVideoDetails")) {
            byte[] b = getTiVoVideoDetails();
            HTTPResponse response = new HTTPResponse();
            // Without details the reply is 500 with an XML content type but no body or length.
            if (b == null) {
                response.setReturnCode( 500);
            } else {
                response.setReturnCode( 200);
            }
            response.setContentType("text/xml");
            if (b != null) {
                response.setContentLength(b.length);
                response.setInputStream(new ByteArrayInputStream(b));
            }

            return response;
        }else{
            Debug.println(3,"FileVideo.getResponse(): opening file for video: " + getName());

            // Checked per request because the file may have been removed since the tree was built.
            if (!file.exists()) {
                Debug.println(1,"FileVideo.getResponse(): file doesn't exist: " + file.getAbsolutePath());
                HTTPResponse response = new HTTPResponse();
                response.setReturnCode( 404);
                return response;
            }

            SafeFileInputStream is = new SafeFileInputStream(getUser(), file);
            
            // A nonzero offset serves the tail of the file: for a 1000-byte file and offset 200,
            // the length is 800 and the range reads "bytes 200-999 / 1000".
            long offset = request.getRangeOffset();

            HTTPResponse response = new HTTPResponse();
            response.setContentType(getType());
            response.setReturnCode( 200);
            if (offset != 0) {
                response.setContentLength(file.length() - offset);
                response.setContentRange("bytes " + Long.toString(offset) +  "-" + Long.toString(file.length() - 1) + " / " + Long.toString(file.length()));
                // The stream is advanced to the offset before it is handed to the response.
                is.skip(offset);
            } else {
                response.setContentLength(file.length());
            }
            
            response.setInputStream(is);
			return response;
        }
    }

    public String getTitle() {
        return title;
    }

    public long getSourceSize() {
        return sourceSize;
    }
    
    public long getDuration() {
        return duration;
    }
    
    public Date getCaptureDate() {
        return captureDate;
    }
    
    public String getEpisodeTitle() {
        return episodeTitle;
    }
    
    public String getDescription() {
        return description;
    }
    
    public String getSourceChannel() {
        return sourceChannel;
    }
    
    public String getSourceStation() {
        return sourceStation;
    }
    
    public String getProgramId() {
        return programId;
    }
    
    public String getSeriesId() {
        return seriesId;
    }
    
    public String getEpisodeNumber() {
        return episodeNumber;
    }
    
    /**
     * Omits the whole element when content is null, so optional fields leave no empty tags; the
     * content is inserted as given, without encoding.
     */
    private String getTagWithContent(String tagName, String content) {
        if (content != null) {
            return "      <" + tagName + ">" + content + "</" + tagName + ">\n";
        } else {
            return "";
        }
    }
    
    private String getXMLEncodedTitle() {
        return XMLEncode(TiVoCharset.fix(getTitle()));
    }
    
    /**
     * Returns null rather than an empty string so getTagWithContent drops the EpisodeTitle
     * element.
     */
    private String getXMLEncodedEpisodeTitle() {
        if (episodeTitle != null) {
            return XMLEncode(TiVoCharset.fix(getEpisodeTitle()));
        } else {
            return null;
        }
    }
    
    /**
     * The URL-encoded path is XML-encoded as well because it is placed inside element text.
     */
    private String getXMLEncodedPath() {
        return XMLEncode(getURLEncodedPath());
    }
    
    /**
     * Checks whether this is a transferring file.
     * @return true if transferring, false otherwise
     */
    private boolean isTransferring() {
        // The marker is checked on every call, so creating or deleting it changes the listing
        // without a rebuild.
        File transferringStateFile = new File(getTransferringStateFileName());
        return transferringStateFile.exists();
    }
    
    /**
     * Returns the filename of the transferring state file:
     * a hidden ".transferring" file next to this one.
     */
    private String getTransferringStateFileName() {
        //build transferring file name from this file
        String parentPath = file.getParent();
        String leafPath = file.getName();
        // For "/videos/show.tivo" this gives "/videos/.show.transferring"; a name with no dot,
        // such as "show", gives "/videos/.show.transferring" too.
        int beginExtension = leafPath.lastIndexOf('.');
        String leafPathWithoutExtension = null;
        if (beginExtension != -1) {
            leafPathWithoutExtension = leafPath.substring(0, beginExtension);
        } else {
            leafPathWithoutExtension = leafPath;
        }
        return parentPath + File.separator + "." + leafPathWithoutExtension + ".transferring";
    }
    
    /**
     * Returns the appropriate string to use as the TCI URL ending
     * for the "CustomIcon" URL parameter.
     */
    private String getCustomIconString() {
        // The in-progress icon is shown while the marker exists, otherwise the save-until-deleted
        // icon.
        if (isTransferring()) {
            return "urn:tivo:image:in-progress-transfer";
        } else {
            return "urn:tivo:image:save-until-i-delete-recording";
        }
    }
    
    public void printAsItem(PrintWriter pw) throws IOException {

        Debug.println(3,"FileVideo.printAsItem: " + getName());
        
        String tivoVideoDetailsXML = "";
        // The details link is added only when the metadata XML can be read at listing time.
        if (getTiVoVideoDetails() != null) {
            tivoVideoDetailsXML = "      <TiVoVideoDetails>\n" +
            "        <Url>/TiVoVideoDetails" + getXMLEncodedPath() + "</Url>\n" +
            "        <ContentType>text/xml</ContentType>\n" +
            "        <AcceptsParams>No</AcceptsParams>\n" +
            "      </TiVoVideoDetails>\n";
        }
        
        String inProgressXML = "";
        // Uses the same marker check as the icon, so the tag and the icon always agree within one
        // listing.
        if (isTransferring()) {
            inProgressXML = "<InProgress>Yes</InProgress>\n";
        }
        
        // Duration is always emitted because Long.toString never returns null, so MPEG fallbacks
        // show 0; CaptureDate is formatDate's hex seconds behind an "0x" prefix.
        pw.print(
            "  <Item>\n" +
            "    <Details>\n" +
            "      <ContentType>" + getType() + "</ContentType>\n" +
            "      <SourceFormat>" + getType() + "</SourceFormat>\n" +
            "      <Title>" + getXMLEncodedTitle() + "</Title>\n" +
            "      <SourceSize>" + Long.toString(getSourceSize()) + "</SourceSize>\n" +
                    getTagWithContent("Duration", Long.toString(getDuration())) +
            "      <CaptureDate>" + "0x" + formatDate(getCaptureDate()) + "</CaptureDate>\n" +
                    getTagWithContent("EpisodeTitle", getXMLEncodedEpisodeTitle()) +
                    getTagWithContent("Description", getDescription() == null ? null : XMLEncode(getDescription())) +
                    inProgressXML +
                    getTagWithContent("SourceChannel", getSourceChannel()) + 
                    getTagWithContent("SourceStation", getSourceStation()) +
                    getTagWithContent("ProgramId", getProgramId()) +
                    getTagWithContent("SeriesId", getSeriesId()) +
                    getTagWithContent("EpisodeNumber", getEpisodeNumber()) +
            "    </Details>\n" +
            "    <Links>\n" +
            "      <Content>\n" +
            "        <Url>/TiVoConnect" + getXMLEncodedPath() + "</Url>\n" +
            "        <ContentType>" + getType() + "</ContentType>\n" +
            "        <AcceptsParams>No</AcceptsParams>\n" +
            "      </Content>\n" +
            "      <CustomIcon>\n" +
            "        <Url>" + getCustomIconString() + "</Url>\n" +
            "        <ContentType>image/*</ContentType>\n" +
            "        <AcceptsParams>No</AcceptsParams>\n" +
            "      </CustomIcon>\n" +
                    tivoVideoDetailsXML +
            "    </Links>\n" +
            "  </Item>\n");
    }

    /**
     * Leaf node: it has no children and counts as one item in recursive counts.
     */
    public boolean      isContainer()       { return false; }
    public List         getItems()          throws IOException { return null; }
    public int          getCount()          { return 0; }
    public int          getRecursiveCount() { return 1; }
    public String       pathComponent()     { return file.getName(); }
    /**
     * Matches the full file name including its extension, unlike the display name, which may drop
     * it.
     */
    public boolean      hasPathComponent(String s){return s.equals(file.getName());}
    

    /*
     * Comparator to sort by name and then capture date (most recent first).
     */
    public static class VideoNameDateComparator implements Comparator {
        /**
         * Non-video nodes use their node name and the epoch as date. Titles equal ignoring case,
         * such as "News" and "news", are ordered newest capture first by reversing the date
         * comparison; otherwise case-sensitive String order decides.
         */
        public int compare(Object one, Object two) {
            String title1 = ((TreeNode)one).getName();
            String title2 = ((TreeNode)two).getName();
            Date captureDate1 = new Date(0);
            Date captureDate2 = new Date(0);
            
            //If they're FileVideo objects, use their title and capture date.
            if (one instanceof FileVideo) {
                FileVideo v1 = (FileVideo)one;
                title1 = v1.getTitle();
                captureDate1 = v1.getCaptureDate();
            }
            if (two instanceof FileVideo) {
                FileVideo v2 = (FileVideo)two;
                title2 = v2.getTitle();
                captureDate2 = v2.getCaptureDate();
            }

            if (title1.equalsIgnoreCase(title2)) {
                //return new one before old one
                return (captureDate2.compareTo(captureDate1));
            } else {
                return (title1.compareTo(title2));
            }
        }
    }
    
    /**
     * Formats a date as a hexadecimal string of seconds since the epoch.
     */
    public static String formatDate(Date d) {
        // A null date gives "0", printed as 0x0; otherwise milliseconds become seconds in base 16,
        // so 1,000,000 ms gives 1000 s, written as "3e8".
        if (d == null) {
            return "0";
        } else {
            return Long.toString(d.getTime()/1000, 16);
        }
    }
}
