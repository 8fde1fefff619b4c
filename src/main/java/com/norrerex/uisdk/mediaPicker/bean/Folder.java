package com.norrerex.uisdk.mediaPicker.bean;

import java.util.List;

/**
 * A directory holding picked-from media: its name, path, the newest file as cover and its files.
 */
public class Folder {

    public String name;
    public String path;
    public String mimeType;
    public Image cover;
    public List<Image> images;

    /**
     * Two folders are the same directory when their paths match; the picker relies on this to merge
     * every file of one directory into a single Folder.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Folder && path.equals(((Folder) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
