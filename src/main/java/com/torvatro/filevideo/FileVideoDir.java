/*
 * Fills the generic directory tree with video nodes: accepted .tivo, .mpeg and .mpg files become
 * FileVideo leaves, and subdirectories become nested FileVideoDir nodes. Every node in the tree
 * carries the same media access key down to the files.
 */
package com.torvatro.filevideo;

import com.torvatro.calypso.FileDir;
import com.torvatro.calypso.TreeNode;
import com.torvatro.util.Debug;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * This class represents a directory of video files in the file system.
 * <p>
 * @see FileDir
 */

public class FileVideoDir extends FileDir {
    String mak;
    
    public FileVideoDir(String dirName, TreeNode parent, String sMak) throws IOException {
        super(parent);
        // mak is set before setup because setup builds the children at once, and they need the
        // key.
        mak = sMak;
        setup(new File(dirName));
        Debug.println(1, "Constructing: FileVideoDir("+dirName+","+parent.getName()+")");
    } 
    
    public FileVideoDir(File dirName, TreeNode parent, String sMak) throws IOException {
        super(parent);
        mak = sMak;
        setup(dirName);
        Debug.println(1, "Constructing: FileVideoDir("+dirName+","+parent.getName()+")");
    } 

    protected FilenameFilter getLeafFileFilter()
    {
        Debug.println(1, "FileVideoDir.getLeafFileFilter()");
        // A new filter is made on each call, which happens on every rebuild of the children.
        return new FileVideo.VideoFileFilter();
    }
    
    protected TreeNode getLeafFileNode (File file, TreeNode parent) throws IOException {
        Debug.println(1, "FileVideoDir.getLeafFileNode("+file+","+parent.getName()+")");
        return new FileVideo(file, parent, mak);
    }
    protected TreeNode getDirFileNode (File file, TreeNode parent) throws IOException { 
        Debug.println(1, "FileVideoDir.getDirFileNode("+file+","+parent.getName()+")");
        // The child directory receives this directory's key, so one key serves the whole subtree.
        return new FileVideoDir(file, parent, mak);
    }
    
    
}
