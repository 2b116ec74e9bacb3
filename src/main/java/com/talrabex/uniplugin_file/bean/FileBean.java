/*
 * Mutable record of one file-list entry, filled through setters and read back through getters with
 * no checks. The tests read the keys isFile and isDirectory, which match the getter names
 * getIsFile and getIsDirectory rather than isFile and isDirectory.
 */
package com.talrabex.uniplugin_file.bean;

/**
 * One entry of a file list, as JS reads it: the getters name the JSON keys.
 */
public class FileBean {
    private String name;
    private String path;
    private boolean isFile;
    private boolean isDirectory;
    private String lastModified;
    /**
     * length holds the size as display text, such as "1.5 KB" for 1536 bytes in FileModuleTest,
     * while originalLength keeps the raw byte count.
     */
    private String length;
    private long originalLength;
    private int childCount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean getIsFile() {
        return isFile;
    }

    public void setIsFile(boolean isFile) {
        this.isFile = isFile;
    }

    public boolean getIsDirectory() {
        return isDirectory;
    }

    public void setIsDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public long getOriginalLength() {
        return originalLength;
    }

    public void setOriginalLength(long originalLength) {
        this.originalLength = originalLength;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }
}
