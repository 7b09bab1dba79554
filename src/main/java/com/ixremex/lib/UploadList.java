package com.ixremex.lib;

public class UploadList {
    public String title = "";
    public String urlString = "";
    public String existingFileName = "";
    public boolean delete = false;
    public int id;

    public UploadList(String title, String urlString, String existingFileName, boolean delete, int id) {

        this.title = title == null ? "" : title;
        this.urlString = urlString;
        this.existingFileName = existingFileName;
        this.delete = delete;
        this.id = id;

    }
}
