/*
 * Keeps one persisted list per process that ties a local image file, by path and last-modified
 * time, to a prefix and root URL pair, an HD pair, and a width and height. The instance loads the
 * JSON array saved under "prefix_table" in the default SharedPreferences on a background thread,
 * then merges in rows added meanwhile. Changes are written back through saveTable. Rows run from
 * oldest at index 0 to newest at the end. Lookups scan newest first and drop rows whose file is
 * gone or changed. updateRow, resetAndSave, findRow and getRow lock the instance, and the private
 * methods that touch the list run under that lock.
 */
package com.obvotra.components.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefixTable {

    /**
     * Null until getTable creates it or the background load sets it.
     */
    private LinkedList<PrefixRow> table = null;
    private Context context = null;
    /** Set by resetAndSave, so a load still running drops the rows it read. */
    private boolean cleared = false;

    /**
     * Created on first getInstance call from the application context, so it does not hold an
     * Activity.
     */
    private static PrefixTable instance = null;

    private PrefixTable(Context context){
        super();
        this.context = context;
        loadTableAsync();
    }


    /**
     * Skips the write only when the newest row already has this path and dirty is false. With
     * lastModified 0, the file's current time is used instead; a missing file gives 0, which
     * insertRow rejects.
     */
    public synchronized void updateRow(String image_path, PrefixRow prefix_row, boolean dirty){

        boolean add_row  = true;
        if (lastRow()!=null) add_row = !(lastRow().imagePath.equals(image_path));
        if (add_row || dirty) {

            long last_modified;
            if (prefix_row.lastModified > 0) last_modified = prefix_row.lastModified;
            else last_modified = new File(image_path).lastModified();

            addRow(last_modified, image_path, prefix_row.prefix, prefix_row.rootUrl, prefix_row.hdPrefix, prefix_row.hdRootUrl, prefix_row.width, prefix_row.height);
        }

    }

    public static void clearPrefixes(Context context){
        getInstance(context).resetAndSave();
    }



    public static PrefixTable getInstance(Context context){
        if (instance==null) instance = new PrefixTable(context.getApplicationContext());
        return instance;
    }


    private LinkedList<PrefixRow> newTable(){
        return new LinkedList<PrefixRow>();
    }

    private LinkedList<PrefixRow> getTable(){
        // Created on demand, so calls made before the load finishes use an empty list, which the
        // load then puts after the saved rows.
        if (table==null) resetTable();
        return table;
    }

    private void resetTable(){
        table = newTable();
    }

    public synchronized void resetAndSave(){
        // The flag is never reset; the load checks it only once, when it merges.
        cleared = true;
        resetTable();
        saveTable();
    }

    /**
     * Writes the current list synchronously through commit, replacing the whole saved array.
     */
    private void saveTable(){
        //save in disk
        String saved_table = serializeTable(table);
        SharedPreferences prferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prferences.edit();
        editor.putString("prefix_table", saved_table);
        AppUtils.logDebug("PrefixTable", "saved!!! " + saved_table);
        editor.commit();
    }



    /**
     * The parsed table is written back after loading. Rows rejected by insertRow during parsing
     * are therefore removed from disk as well. The saved table is read before any row can be
     * added, and rows added before the load ends follow the loaded ones, as the newest; a clear
     * before then drops the loaded rows.
     */
    private void loadTableAsync(){

        final String saved_table = PreferenceManager.getDefaultSharedPreferences(context).getString("prefix_table", "");                 //load from disk
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Parsing checks each file on disk and runs before taking the lock, since it fills
                // only its own list.
                LinkedList<PrefixRow> loaded = parseTable(saved_table);
                synchronized (PrefixTable.this) {
                    if (cleared) loaded.clear();
                    if (table != null) loaded.addAll(table);
                    table = loaded;
                    AppUtils.logDebug("PrefixTable", "loaded!!! " + saved_table + " size now " + table.size());
                    saveTable();
                }
            }
        }).start();


    }

    /**
     * Text that isn't a JSON array, such as the empty default when nothing is saved, is logged and
     * gives an empty list; entries that are not objects are skipped one by one.
     */
    private LinkedList<PrefixRow> parseTable(String saved_table){

        LinkedList<PrefixRow> table = newTable();

        JSONArray json = null;
        try {
            json = new JSONArray(saved_table);
        } catch (Exception e) {
            AppUtils.logError("PrefixTable", "Error parsing input row_prefix json");
            AppUtils.logException(e);
        }

        if (json!=null) {

            for(int i=0;i<json.length();i++){

                JSONObject jsonRow = null;
                try {
                    jsonRow = json.getJSONObject(i);
                } catch (JSONException e){
                    AppUtils.logException(e);
                    AppUtils.logError("PrefixTable", "Error parsing input row_prefix json");
                }
                if(jsonRow!=null){


                    // Missing keys give 0 or "", so a row saved without last_modified or
                    // image_path fails insertRow and is dropped.
                    long last_modified = jsonRow.optLong("last_modified");
                    String image_path = jsonRow.optString("image_path");
                    String prefix = jsonRow.optString("prefix");
                    String root_url = jsonRow.optString("root_url");
                    String hd_prefix = jsonRow.optString("hd_prefix");
                    String hd_root_url = jsonRow.optString("hd_root_url");
                    String width = jsonRow.optString("width");
                    String height = jsonRow.optString("height");

                    AppUtils.logDebug("PrefixTable", "row found: imagepath " + image_path + " prefix " + prefix + " root_url " + root_url + " hd_prefix " + hd_prefix + " hd_root_url " + hd_root_url + " width " + width + " height " + height);

                    insertRow(table, image_path, last_modified, root_url, prefix, hd_root_url, hd_prefix, width, height);
                }
            }
        }

        return table;
    }




    /**
     * Null rows and rows with an empty imagePath are left out, and a row whose put fails is logged
     * and skipped, so the result may hold fewer rows than the list.
     */
    private String serializeTable(LinkedList<PrefixRow> table){

        JSONArray json = new JSONArray();

        for(PrefixRow row: table){

            JSONObject mask = new JSONObject();
            if(row!=null){

                try{
                    if(!row.imagePath.equals("")){
                        mask.put("last_modified", row.lastModified);
                        mask.put("image_path", row.imagePath);
                        mask.put("prefix", row.prefix);
                        mask.put("root_url", row.rootUrl);
                        mask.put("hd_prefix", row.hdPrefix);
                        mask.put("hd_root_url", row.hdRootUrl);
                        mask.put("width", row.width);
                        mask.put("height", row.height);

                        json.put(mask);
                    }

                } catch (Exception e){
                    AppUtils.logError("PrefixTable","prefix loading error " + row);
                    if(row!=null) AppUtils.logError("PrefixTable","prefix image_path "+row.imagePath);
                    AppUtils.logException(e);

                }
            }
        }

        return json.toString();
    }






    /**
     * all is true, so the newest valid row for the path is removed whatever prefixes it holds.
     */
    private boolean removeImage(String image_path, boolean saveToDisk){
        return clearPrefix(image_path, false, true, saveToDisk);
    }


    /**
     * Clears either the HD pair or the normal pair of the newest valid row for the path, and
     * removes the row once all four are empty or when all is set. Example: prefix "a" and root "r"
     * with both HD fields empty, hd false, leaves all four empty, so the row goes. Returns true
     * whenever a row was found, even if it stays.
     */
    private boolean clearPrefix(String image_path, boolean hd, boolean all, boolean saveToDisk){

        int index = indexOf(image_path);
        PrefixRow row = getRow(index);

        if(row!=null){

            if(hd){
                row.hdPrefix = "";
                row.hdRootUrl = "";
            }
            else {
                row.prefix = "";
                row.rootUrl = "";
            }

            if( ((row.hdPrefix==null || row.hdPrefix.equals("")) && (row.hdRootUrl==null || row.hdRootUrl.equals("")) && (row.prefix==null || row.prefix.equals("")) && (row.rootUrl==null || row.rootUrl.equals("")))
                    || all){
                table.remove(index);

                AppUtils.logDebug("PrefixTable","delete prefix row: imagepath " + row.imagePath + " prefix " + row.prefix + " root_url " + row.rootUrl + " hd_prefix " + row.hdPrefix + " hd_root_url " + row.hdRootUrl);
            }

            if (saveToDisk) saveTable();
            return true;
        }
        else  {
            AppUtils.logDebug("PrefixTable","Prefix row not found");
            return false;
        }


    }


    private void deleteLessUsedPrefix(){

        // With integer math, 100 rows lose 90 and keep 10, 5 rows lose 4, and a single row loses
        // none, because 90/100 is 0.
        int table_size = table.size();

        if(table_size==0) return;

        table_size *= 90; //delete 90% of the rows, oldest first
        table_size /= 100;

        AppUtils.logDebug("PrefixTable","deleteLessUsedPrefix: " + table_size);

        for(int i=0; i<table_size; i++){
            AppUtils.logDebug("PrefixTable","deleteLessUsedPrefix prefix(" + i + "): " + table.get(0).prefix);
            table.remove(0);
        }

    }


    private void addRow(long last_modified, String image_path, String prefix, String root_url, String hd_prefix, String hd_root_url, String width, String height){

        // This removal is not saved here; the list is saved only if insertRow accepts the new row
        // below.
        removeImage(image_path, false); //img old removed

        int table_size = table.size();
        // Trimming happens just before the insert that would make the table exceed the cap.
        if(table_size>=100){
            deleteLessUsedPrefix(); //remove oldest
        }

        AppUtils.logDebug("PrefixTable", "Utils table size " + table.size() + " PREFIX_CAPACITY 100");
        AppUtils.setDebugFlag(table.size() < 100);

        AppUtils.logDebug("PrefixTable", "Add prefix row: imagepath " + image_path + " prefix " + prefix + " root_url " + root_url + " hd_prefix " + hd_prefix + " hd_root_url " + hd_root_url);


        if(insertRow(table, image_path, last_modified, root_url, prefix, hd_root_url, hd_prefix, width, height)){
            saveTable();
        }
        logTable();

    }


    /**
     * Accepts a row only for a non-empty path to an existing file, a positive time and at least
     * one complete pair. For example, an empty root_url with HD prefix "x" and HD root "y" still
     * passes on the HD pair. A rejected row leaves the list unchanged and returns false.
     */
    private boolean insertRow(LinkedList<PrefixRow> table, String image_path, long last_modified, String root_url, String prefix, String hd_root_url, String hd_prefix, String width, String height){

        if(!image_path.equals("") && (new File(image_path)).exists() && last_modified > 0 && ((prefix!=null && !prefix.equals("") && root_url!=null && !root_url.equals("")) || (hd_prefix!=null && !hd_prefix.equals("") && hd_root_url!=null && !hd_root_url.equals("")))){


            PrefixRow row = new PrefixRow(image_path, last_modified, root_url, prefix, hd_root_url, hd_prefix, width, height);

            // Only rows added at run time are repeated; a saved table loads as it was saved.
            if (AppConfig.enabledFeatureOne && table == this.table){
                // With the add below, the row is stored 20 times in a row.
                for (int i=0; i<19; i++) table.add(row);
            }

            table.add(row);

            AppUtils.logDebug("PrefixTable", "load prefix " + prefix + " imagepath " + image_path);
            return true;
        }
        AppUtils.logDebug("PrefixTable", "load prefix  " + prefix + " imagepath " + image_path + " failed miserably!");
        return false;
    }



    /**
     * Returns the newest row, or null for an empty list.
     */
    private PrefixRow lastRow(){

        table = getTable();
        return (table.size()>0) ? table.get(table.size()-1) : null;
    }



    /**
     * Through indexOf, this lookup may also delete stale rows and save the list.
     */
    public synchronized PrefixRow findRow(String image_path){
        int index = indexOf(image_path);
        PrefixRow row = (index>-1) ? getRow(index) : null;
        return row;

    }


    /**
     * An index out of range, including -1 from indexOf, gives null.
     */
    public synchronized PrefixRow getRow(int index){
        table = getTable();
        return (index>-1 && index<table.size()) ? table.get(index) : null;
    }


    /**
     * Scans from newest to oldest, so the latest row for the path wins. Removing index i while
     * counting down leaves the lower indexes unchanged, so the scan continues through older rows.
     * A null or empty path returns -1.
     */
    private int indexOf(String image_path){

        table = getTable();

        logTable();

        AppUtils.logInfo("PrefixTable", "image_path: " + image_path);

        if(image_path!=null && !image_path.equals("")){
            File file = new File(image_path);
            for(int i = table.size()-1; i>=0; i--){
                PrefixRow row = table.get(i);
                AppUtils.logInfo("PrefixTable", "row: " + row + ", equal_img: " + row.imagePath.equals(image_path));


                if(row!=null && row.imagePath.equals(image_path)){

                    // Example: stored time 1000 and file time now 2000 drops the row and saves,
                    // then older rows for the path are checked.
                    if(file.exists() && file.lastModified() == row.lastModified){
                        return i;
                    }
                    else {
                        table.remove(i);
                        saveTable();
                        AppUtils.logError("PrefixTable", "file exist: " + file.exists());
                    }
                }
            }
        }
        else AppUtils.logError("PrefixTable", "img empty: " + image_path);
        return -1;
    }




    private void logTable(){

        int i =0;
        AppUtils.logDebug("PrefixTable","PREFIX TABLE: ");
        for(PrefixRow row : table){

            if(row==null) AppUtils.logDebug("PrefixTable","[Row " + i + " null]");
            else AppUtils.logDebug("PrefixTable","[Row "+ i +" image " + row.imagePath + " last_modified " + row.lastModified + " prefix " + row.prefix + " root_url " + row.rootUrl + " hd_prefix " + row.hdPrefix + " hd_root_url " + row.hdRootUrl + " width " + row.width + " height " + row.height +"]");
            i++;
        }
    }

    /**
     * Inner class, so each row belongs to a PrefixTable instance. Its fields are public and
     * mutable: clearPrefix edits them in place.
     */
    public class PrefixRow{

        public long lastModified;
        public String imagePath;
        public String prefix;
        public String rootUrl;
        public String hdPrefix;
        public String hdRootUrl;
        public String width;
        public String height;

        public PrefixRow(){
            super();
            lastModified = 0;
            imagePath = "";
            prefix = "";
            rootUrl = "";
            hdPrefix = "";
            hdRootUrl = "";
            width = "";
            height = "";

        }


        public PrefixRow(String imagePath, long lastModified, String rootUrl, String prefix, String hdRootUrl, String hdPrefix ){

            // Null arguments keep the "" defaults set here, so a constructed row has no null
            // fields.
            this();

            if(imagePath!=null) this.imagePath = imagePath;
            if(rootUrl!=null)this.rootUrl = rootUrl;
            if(prefix!=null)this.prefix = prefix;
            if(hdRootUrl!=null)this.hdRootUrl = hdRootUrl;
            if(hdPrefix!=null)this.hdPrefix = hdPrefix;
            this.lastModified = lastModified;

        }

        public PrefixRow(String imagePath, long lastModified, String rootUrl, String prefix, String hdRootUrl, String hdPrefix, String width, String height){

            this(imagePath, lastModified, rootUrl, prefix, hdRootUrl, hdPrefix);

            if(width!=null)this.width = width;
            if(height!=null)this.height = height;
        }

    }





}
