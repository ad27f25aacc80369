/*
 * Holds one list entry: file name, full path, folder flag, last-modified time in milliseconds, and
 * a selected flag that MyAdapter sets for the row being played.
 */
package co.evdavik.soundexplorer.tools;

import java.text.SimpleDateFormat;

public class ListItem{

    private boolean isSelected = false;

    private String name;
    private String path;
    private boolean isdir;
    private long lastmodified;
    /**
     * Each item builds its own formatter, using the default locale and time zone.
     */
    private SimpleDateFormat dformat;

    public ListItem(String name, String path, boolean isdirectory, long lastmodified){
        this.name = name;
        this.path = path;
        this.isdir = isdirectory;
        this.lastmodified = lastmodified;
        this.dformat = new SimpleDateFormat("d MMM yyyy, HH:mm");
    }

    public boolean isDir() {
        return isdir;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setPath(String path){
        this.path = path;
    }

    public void setLastmodified(long lastmodified){
        this.lastmodified = lastmodified;
    }

    public String getPath(){
        return path;
    }

    public void setSelected(boolean bool){
        this.isSelected = bool;
    }
    public boolean isSelected(){
        return isSelected;
    }

    /**
     * Gives the text shown in a row's info field, which the popup later shows after "Modified: ".
     */
    public String lastModified(){
        return dformat.format(this.lastmodified);
    }
}
