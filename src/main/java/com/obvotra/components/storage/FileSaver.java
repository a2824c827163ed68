/*
 * Saves files to device storage: it picks collision-free file names, hands out numbered temp files
 * that rotate, writes an input stream to a path and copies a finished file into a public gallery
 * folder for the media scanner. Name picking and temp creation share the same directory fallback.
 * An empty path becomes an app-named folder under public Pictures. A path that still isn't a
 * directory after mkdirs switches to the download cache. Most failures are logged, shown as short
 * toasts or reported through boolean results.
 */
package com.obvotra.components.storage;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FileSaver {
    // Genera un timestamp
    public static String timestamp(){
        Calendar cal = Calendar.getInstance();
        // Twelve digits at one-second resolution, with Locale.US keeping them ASCII; a time of
        // 14:05:09 ends in 140509. Two calls in the same second give the same string, which is why
        // uniqueFileName still probes for collisions.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss",Locale.US);

        AppUtils.logInfo("save","timedate "+sdf.format(cal.getTime()));

        return sdf.format(cal.getTime());
    }

    // Genera un nombre con unique time
    public static String uniqueFileName(Context context, String pathS, String appname, String fileExt){
        // Collision counter: 0 means the bare timestamped name is used.
        int n = 0;
        String time = timestamp();
        // For example, appname "Cam" and ext "jpg" give Cam_<time>.jpg.
        String fileName = appname + "_" + time +
                "." + fileExt;

        if(pathS == null || pathS.equals(""))
        {
            Toast.makeText(context, context.getString(R.string.error_short)+" PATH_PROBLEM", Toast.LENGTH_SHORT).show();
            String storage = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).getAbsolutePath();
            pathS = storage + "/" + appname;
        }

        File dir = new File(pathS);
        // The mkdirs result is ignored; the isDirectory check below catches a failed creation.
        if (!dir.exists()){
            dir.mkdirs();
        }
        if(!dir.isDirectory()){
            // If showing the toast throws, the error is logged instead of escaping, and the
            // fallback still runs.
            try{
                Toast.makeText(context, context.getString(R.string.error_short)+" DIR_CREATION_PROBLEM", Toast.LENGTH_SHORT).show();
            }catch(Exception e){
                AppUtils.logError("save","error in saving "+dir.getAbsolutePath());
            }

            // The fallback folder is not created here; names are only checked against it.
            File cache=Environment.getDownloadCacheDirectory();
            pathS = cache.getAbsolutePath() + "/" + appname;
        }
        File file = new File(pathS,fileName);

        // Probes suffixes until a name is free. If Cam_<time>.jpg exists, the next try is
        // Cam_<time>_1.jpg, then _2. Only the bare name is returned, not a full path.
        while (file.exists()){
            n++;
            fileName = appname + "_" + time +
                    "_"+Integer.toString(n)+"." + fileExt;

            file = new File(pathS,fileName);
        }

        return fileName;
    }


    /**
     * Synchronized on the class so two threads can't both find the same free index before either
     * creates the file.
     */
    public synchronized static String createTempFile(Context context, String pathS, String appname, String fileExt, int limit){

        if(pathS == null  || pathS.equals(""))
        {
            Toast.makeText(context, context.getString(R.string.error_short)+" SAVETEMP PATH_PROBLEM", Toast.LENGTH_SHORT).show();
            String storage = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).getAbsolutePath();
            pathS = storage + "/" + appname;
        }

        File dir = new File(pathS);
        if (!dir.exists()){
            dir.mkdirs();
        }
        if(!dir.isDirectory()){
            try{
                Toast.makeText(context, context.getString(R.string.error_short)+" SAVETEMP DIR_CREATION_PROBLEM", Toast.LENGTH_SHORT).show();
            }catch(Exception e){
                AppUtils.logError("savetemp","error in saving temp "+dir.getAbsolutePath());
            }

            File cache=Environment.getDownloadCacheDirectory();
            pathS = cache.getAbsolutePath() + "/" + appname;

            new File(pathS);
        }

        //by default 0
        int n = 0;

        String fileName =  "";

        // With no extension the index is appended directly, for example tmp0; with "png" the name
        // is tmp0.png.
        if(fileExt == null || fileExt.equals("")){
            fileName = appname + n;
        }
        else{
            fileName = appname + n + "." + fileExt;
        }

        File file = new File(pathS,fileName);

        AppUtils.logDebug("save", file.getAbsolutePath() + " exists " + file.exists());

        // Finds the lowest unused index starting at 0, so indices freed by rotation get reused
        // first.
        while (file.exists()){
            n++;

            if(fileExt == null || fileExt.equals("")){
                fileName = appname + n;
            }
            else{
                fileName = appname + n + "." + fileExt;
            }

            file = new File(pathS,fileName);
            AppUtils.logDebug("save", file.getAbsolutePath() + " exists " + file.exists());
        }

        try {
            // Creating the empty file reserves the name, so the next call sees that index as
            // taken. A failure is only logged, and the path is still returned.
            file.createNewFile();
        } catch (IOException e) {
            AppUtils.logException(e);
        }

        // Rotate temp files: clear old ranges once the index reaches half or full limit
        int start = 0;
        int end = 0;
        // A trace with limit 10: at n=5 indices 6 to 9 are deleted, at n=10 indices 0 to 4, and at
        // n=12 indices 10 and 11. The end is exclusive, so the file just created is never in the
        // range. Integer division applies: with limit 7 the half point is 3.
        if(n > limit){
            start = limit;
            end = n;

            deleteTempFiles(pathS, appname, fileExt, start, end);

        } else if (n == limit){
            start = 0;
            end = limit / 2;

            deleteTempFiles(pathS, appname, fileExt, start, end);

        } else if (n == limit / 2){
            start = (limit / 2) + 1;
            end = limit;

            deleteTempFiles(pathS, appname, fileExt, start, end);
        }

        AppUtils.logDebug("save", "tmp path " + file.getAbsolutePath());
        return file.getAbsolutePath();
    }


    /**
     * Deletes index start up to end minus 1. Names are built exactly as in createTempFile so they
     * match. A missing file just makes delete return false, which is logged.
     */
    public static void deleteTempFiles(String pathS, String appname, String fileExt, int start, int end){
        AppUtils.logDebug("save", "Delete " + appname + " ext " + appname +  " start " + start + " end " + end);

        for(int i = start; i < end; i++){
            String fileName =  "";
            if(fileExt == null || fileExt.equals("")){
                fileName = appname + i;
            }
            else{
                fileName = appname + i + "." + fileExt;
            }

            File fileD = new File(pathS,fileName);
            boolean res = fileD.delete();

            AppUtils.logDebug("save", "Deleted " + fileD.getAbsolutePath() + " " + res);
        }
    }


    /**
     * Copies the stream in 1 KB chunks until read returns -1, replacing any existing file at the
     * path. This method closes the input stream on both success and failure. It returns false only
     * when an IOException occurred.
     */
    public static boolean writeStream(Context context, InputStream input, String absolutePath){
        File myFile = new File(absolutePath);

        boolean state = true;
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(myFile);

            byte[] buffer = new byte[1024];
            int bytesRead ;

            //read from is to buffer
            while((bytesRead = input.read(buffer)) !=-1){
                fOut.write(buffer, 0, bytesRead);
            }
            fOut.close();
            input.close();
        } catch (IOException e) {
            AppUtils.logException(e);
            state = false;

            // Closes whichever streams were opened; fOut stays null if opening the output failed.
            try {
                if (fOut != null) {
                    fOut.close();
                }
                input.close();
            } catch (IOException e1) {
                AppUtils.logException(e1);
            }
        }

        AppUtils.logDebug("Save", "Ha terminado la descarga chaval: " + absolutePath);

        return state;
    }

    /**
     * Returns the name of a good filename for the image to be saved
     * @param context
     * @param filePath the path where you want
     * @param fileName the base name of the file, usually the app name
     * @param ext extension of the file, ex: jpg, mp3
     * @return filename of a file that doesn't exist
     */
    public static String fileNameFor(Context context, String filePath, String fileName, String ext){
        // Delegates to uniqueFileName, so the same directory fallback and suffix rules apply.
        return uniqueFileName(context, filePath, fileName, ext);
    }

    /**
     * Save the image from the particular cache directory to the desired path
     * @param context
     * @param pathS source path where the file is located in the first place
     * @param fileName file name to be saved
     * @param gallerypath
     * @param galleryName final path and file name of the file in Gallery or public external storage
     * @return
     */
    public static boolean copyToGallery(Context context, String pathS, String fileName, String gallerypath, String galleryName, boolean toast){

        // gallerypath must be non-null; an empty value defaults to an app-named folder under
        // public Pictures.
        if(gallerypath.equals("")){
            gallerypath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES)+"/"+context.getString(R.string.app_name);
        }

        File gallery = new File(gallerypath);
        boolean mkdirs = gallery.mkdirs();

        AppUtils.logDebug("Save", "path "+ gallerypath +" created dir? " + mkdirs + "... exists dir? " + gallery.isDirectory());

        // mkdirs returns false when the folder already exists, so failure requires that it also
        // isn't a directory.
        if(!mkdirs && !gallery.isDirectory()){
            AppUtils.logError("Save", "Error creating directory to save the image " + gallerypath);
            Toast.makeText(context, context.getString(R.string.error_short)+" DIR_PROBLEM", Toast.LENGTH_SHORT).show();
            return false;
        }

        File input = new File(pathS,fileName);
        File output = new File(gallerypath,galleryName);

        try {
            // copyFile returns false for errors it catches itself. Only an IOException from
            // closing a channel reaches the catches below.
            if(!copyFile(input, output)){
                AppUtils.logError("Save", "copyFile fail");
                return false;
            }

            // Asks the media scanner to index the copy so gallery apps can see it. The callback
            // only logs, and this method returns without waiting for it.
            MediaScannerConnection.scanFile(context.getApplicationContext(),
                    new String[]{output.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            AppUtils.logDebug("Save", "path " + path + " uri " + uri);
                        }
                    });

        } catch (FileNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.error_short)+" FILE_NOT_FOUND", Toast.LENGTH_SHORT).show();
            AppUtils.logException(e);
            return false;
        } catch (IOException e) {
            Toast.makeText(context, context.getString(R.string.error_short)+" IO_EXCEPTION", Toast.LENGTH_SHORT).show();
            AppUtils.logException(e);
            return false;
        } catch (Exception e){
            Toast.makeText(context, context.getString(R.string.error_short)+" EXCEPTION", Toast.LENGTH_SHORT).show();
            AppUtils.logException(e);
            return false;
        }

        // Success is returned right after the scan is requested; the toast is optional.
        if(toast)Toast.makeText(context, context.getString(R.string.saved), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Copia un archivo a otro
     * @param fromFile
     * @param toFile
     * @return true si se ha copiado correctamente
     * @throws IOException
     */
    public static boolean copyFile(File fromFile, File toFile) throws IOException {
        FileChannel fromChannel = null;
        FileChannel toChannel = null;
        try {
            fromChannel = new FileInputStream(fromFile).getChannel();
            toChannel = new FileOutputStream(toFile).getChannel();
            fromChannel.transferTo(0, fromChannel.size(), toChannel);
            // The finally block still closes both channels before this value is returned.
            return true;
        } catch (IOException e) {
            AppUtils.logException(e);
        } catch (Exception e){
            AppUtils.logException(e);
        } finally {
            if (fromChannel != null) {
                fromChannel.close();
            }
            if (toChannel != null) {
                toChannel.close();
            }
        }

        return false;
    }

}
