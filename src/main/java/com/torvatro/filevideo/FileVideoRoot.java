package com.torvatro.filevideo;

import com.torvatro.calypso.TreeNode;
import com.torvatro.plugin.AbstractPluginRoot;
import com.torvatro.plugin.PluginFactory;
import com.torvatro.util.Debug;
import com.torvatro.util.Decrypter;
import com.torvatro.util.FilePoller;
import com.torvatro.util.FileUpdate;
import com.torvatro.util.SystemUtilities;
import com.torvatro.util.TiVoDesktopPrefs;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Root of the shared video directory for one user.
 */
    public class FileVideoRoot extends AbstractPluginRoot implements FileUpdate{
        private static Long       rootID      = new Long(1);
        private File             dir;
        private String mak;
        
        private FilePoller       poller;
        
        
        public FileVideoRoot (String userName, TreeNode parent, PluginFactory theFactory) 
            throws Exception, IOException {
            super(userName, parent, theFactory, "x-tivo-container", "tivo-videos");
            if (name == null || name.length() == 0) {
                this.name = defaultSharingName();
            }
            // Ids are handed out under a lock so that concurrent roots get distinct, increasing
            // values.
            synchronized(FileVideoRoot.class) {
                this.id = rootID;
                rootID  = new Long(id.longValue() + 1);
            }
            shareAll = true;  // implicitly share all items in the root directory
            // rebuild must run before the poller is created, because it sets dir. With no shared
            // items, dir stays null when the poller is built.
            rebuild();
            poller = new FilePoller(dir, this, 600000);
            Debug.println(3, "FileVideoRoot: new user id: " + id + " name: " + getName());
        }
        
        public synchronized void fileUpdated(File f) {
            rebuild();
        }
       
        private String decipherMediaAccessKey (String vKey) {
            return Decrypter.decipherMediaAccessKey(vKey);
        }

        /**
         * Rereads the key on every rebuild, so a changed key applies at the next poll. Only plain
         * files passing the video filter are listed. Subdirectories are ignored, and unreadable
         * files are skipped one by one. A folder that can't be listed gives no items.
         */
        protected synchronized void rebuild() {

            TiVoDesktopPrefs prefs = TiVoDesktopPrefs.getInstance();
            String vKey = prefs.getString(user, getPluginName(), "vKey");
            mak = decipherMediaAccessKey(vKey);
            // With nothing shared, the existing items and sharing state are left unchanged.
            if (sharedItemNames == null || sharedItemNames.size() == 0) {return;};
            // only the first shared directory is listed
            dir = new File((String)sharedItemNames.iterator().next());
            FilenameFilter filter = new FileVideo.VideoFileFilter();
            File[] files = dir.listFiles();
            if (files == null) {
                files = new File[0];
            }
            ArrayList newItems = new ArrayList(files.length);

            for (int i = 0; i < files.length; i++) {
                try {
                    if (!files[i].isDirectory() && filter.accept(dir, files[i].getName())) {
                        newItems.add(new FileVideo(files[i], this, mak));
                    }
                    Debug.println(3, "FileVideoRoot.rebuild: adding new shared file " + files[i]);
                } catch (IOException e) {
                    Debug.println(3, "FileVideoRoot.rebuild: unable to add file " + files[i]);
                }
            }
            // Items are sorted by title, with the newest first among equal titles.
            Collections.sort(newItems, new FileVideo.VideoNameDateComparator());

            items = newItems;

            updateSharing();
        }
 
        protected String defaultSharingName() {
            return SystemUtilities.hostname()+" ("+SystemUtilities.actualUserName(user)+")";
        }
        
        // No-op: this root always shares all items.
        protected void setShareAll(boolean flag) {
            return;
        }
    }
