/*
 * Plain holder for one upload entry: title, URL, existing file name, delete flag and id, with a
 * null title stored as "".
 */
package com.bravivex.actif;

public class UploadList {
	public UploadList(String title, String urlString, String existingFileName, boolean delete, int id) {
		if (null==title) title="";
		this.title = title;
		this.urlString = urlString;
		this.existingFileName = existingFileName;
		this.delete=delete;
		this.id=id;
	}
	public String title;
	public String urlString;
	public String existingFileName;
	public int id;
	public boolean delete;
}
