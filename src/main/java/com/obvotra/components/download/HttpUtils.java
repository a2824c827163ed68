package com.obvotra.components.download;

import android.graphics.Point;

import com.obvotra.components.dialogs.LogDialog;
import com.obvotra.components.image.ImageUtils;
import com.obvotra.components.utils.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Utilities for http requests
 */
public class HttpUtils {

    /**
     * Static and shared by every call: openGetStream sets it and get reads it straight after, so
     * it holds the value of the most recent request.
     */
    private static String contentEncoding;

    public static MLResponse post(String post_url, List<NameValuePair> MLNameValuePairs) {
        return post(post_url, MLNameValuePairs, null);
    }

    /**
     * Posts a list of name value pairs to a url
     * @param post_url the url to post to
     * @param MLNameValuePairs the pairs to be posted
     * @param progress_listener listener for report upload progress
     * @return the response, or null on old SDK versions
     */
    public static MLResponse post(String post_url, List<NameValuePair> MLNameValuePairs,
                                  ProgressCallback progress_listener) {

        MLResponse response = null;

        // Returns null when sdkVersion is 8 or below.
        if (com.obvotra.components.utils.AppConfig.sdkVersion > 8) response = executePost(post_url, MLNameValuePairs, progress_listener);

        return response;
    }

    private static MLResponse executePost(String post_url, List<NameValuePair> MLNameValuePairs,
                                          final ProgressCallback progress_listener) {

        MultipartBody.Builder mpBuilder =
                new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);

        for (int index = 0; index < MLNameValuePairs.size(); index++) {
            String param_name = MLNameValuePairs.get(index).getName();
            String param_value = MLNameValuePairs.get(index).getValue();

            // Names are matched ignoring case. For file fields the value is a file path, used both
            // as the part's file name and as the file to send.
            if (param_name.equalsIgnoreCase("image") || param_name.equalsIgnoreCase("picture[file]")) {
                mpBuilder.addFormDataPart(param_name, param_value, RequestBody.create(MediaType.parse("image/*"), new File(param_value)));
                // The size is read only for the log line.
                Point size = ImageUtils.getImageSize(param_value);
                AppUtils.logInfo("post", "image size w=" + size.x + " h=" + size.y);
            } else if (param_name.equalsIgnoreCase("video")) {
                mpBuilder.addFormDataPart(param_name, param_value, RequestBody.create(MediaType.parse("video/*"), new File(param_value)));
                AppUtils.logInfo("post", "video added to post " + param_value );
                LogDialog.appendLog("video added to post " + param_value);
            } else if (param_name.equalsIgnoreCase("mask")){
                mpBuilder.addFormDataPart(param_name, param_value, RequestBody.create(MediaType.parse("image/png"), new File(param_value)));
            } else {
                // Plain fields with a null value are left out of the post. File fields get no null
                // check.
                if (param_value != null) {
                    mpBuilder.addFormDataPart(param_name, param_value);
                } else {
                    AppUtils.logError("post", "empty param name: "+param_name+" value: "+param_value);
                }
            }

        }

        // Add progress listener.
        RequestBody requestBody = progress_listener != null ?
                new ProgressRequestBody(mpBuilder.build(), new ProgressRequestBody.ProgressListener() {
                    @Override
                    public void onProgress(long bytes, long total) {

                        // Reports a percentage from 0 to 100, not a fraction: 512 of 2048 bytes
                        // gives 25.0. A total of 0 gives Infinity or NaN.
                        float percentage = 100.0F * bytes / total;

                        progress_listener.onProgress(percentage);
                    }
                })
                : null;

        Request request = new Request.Builder()
                .url(post_url)
                        .post(progress_listener == null ? mpBuilder.build() : requestBody)
                .header("Cache-Control", "no-cache")
                .build();


        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Timeouts of 30 and 90 seconds apply only to posts; openGetStream uses a default client.
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(90, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();


        Response response = null;
        try {

            response = client.newCall(request).execute();

            // A non-success response is only logged and is still returned to the caller.
            if (!response.isSuccessful()) AppUtils.logError("HttpUtils", "Unexpected code " + response);

            // Log headers for debugging
            AppUtils.logSilent("HttpUtils", "Post headers: " + response.headers().toString());

        } catch (IOException ex) {
            // response may still be null here; HttpResponse accepts null.
            AppUtils.logError("HttpUtils", "Error in post, code: " + response);
            AppUtils.logException(ex);
        }

        // Never returns null, even when the request failed.
        return new HttpResponse(response);
    }

    /**
     * Executes a GET to retrieve a string
     * @param get_url url to get from
     * @return returns the string wit the content
     */
	public static String get(String get_url) {
        // Returns "" on any failure, never null.
        String response = "";

        try {
            // Reset before opening, so a value left over from an earlier request cannot select
            // gzip decoding.
            contentEncoding = "";
            InputStream httpEntityContent = null;

            if (com.obvotra.components.utils.AppConfig.sdkVersion > 8) {
                httpEntityContent = openGetStream(get_url, true);
            }

            if (httpEntityContent == null) {
                response = "";
            } else if (contentEncoding != null && contentEncoding.equals("gzip")) {
                AppUtils.logDebug("HttpUtils", "Decoding gzip stream of "+get_url);
                response = readGzipStream(httpEntityContent);
                contentEncoding = "";
            } else {
                AppUtils.logDebug("HttpUtils", "Decoding byte stream of "+get_url);
                response = readStream(httpEntityContent);
            }

        } catch (Exception ex) {
            AppUtils.logErrorWithThrowable("HttpUtils", "Unexpected error in GET "+get_url, ex);
        }

        return response;
    }

    /**
     * Opens an inputstream to get data
     * @param get_url the url to open the stream
     * @param gzip_encode if gzip encoding should be requested
     * @return the inputstream with the data
     */
    private static InputStream openGetStream(String get_url, boolean gzip_encode) {

        InputStream httpEntityContent = null;
        Response response = null;
        try {
            Request.Builder requestBuilder = new Request.Builder()
                    .url(get_url);

            // downloadFile passes false, so files are written exactly as received.
            if (gzip_encode) requestBuilder.header("Accept-Encoding", "gzip");

            Request request = requestBuilder.build();

            OkHttpClient client = new OkHttpClient();
            response = client.newCall(request).execute();

            if (!response.isSuccessful()) {
                AppUtils.logError("HttpUtils", "Unexpected response code " + response + " for " + get_url);
                response.body().close();
                return null;
            }

            // Log headers for debugging
            AppUtils.logSilent("HttpUtils", "Post headers: " + response.headers().toString());

            // The stream is returned open; the readers in get close it.
            httpEntityContent = response.body().byteStream();

            if (gzip_encode) {
                // May be null when the header is absent; get checks for that.
                contentEncoding = response.header("Content-Encoding");
            } else {
                contentEncoding = "";
            }
        } catch (IOException ex) {
            AppUtils.logErrorWithThrowable("HttpUtils", "Error getting GET inputstream", ex);
        }

        return httpEntityContent;
    }

    /**
     * Reads a stream to a String
     * @param byteStream the stream to read
     * @return the string with the content of the stream
     */
    private static String readStream(InputStream byteStream) {
        StringBuilder builder = new StringBuilder();
        InputStreamReader streamReader = new InputStreamReader(byteStream);
        // readLine drops line breaks, so the returned string has all lines joined with no
        // separator. Bytes are decoded with the platform default charset.
        BufferedReader readf = new BufferedReader(streamReader, 8*1024);
        try {
            String readed;

            while((readed = readf.readLine()) != null) {
                builder.append(readed);
            }
        } catch (IOException e) {
            AppUtils.logError("HttpUtils", "Error in reading r");
        } finally {
            try {
                readf.close();
            } catch (IOException e) {
                AppUtils.logError("HttpUtils", "Error in closing r");
            }
        }

        String response = builder.toString();
        AppUtils.logSilent("HttpUtils", "Response " + response);

        return response;
    }

    /**
     * Reads a gzip stream to string
     * @param byteStream the stream to read
     * @return a string with the content of the stream
     */
    private static String readGzipStream(InputStream byteStream) {
        StringBuilder builder = new StringBuilder();
        BufferedReader readf = null;
        try {
            // Same joining of lines and default charset as readStream.
            InputStreamReader streamReader = new InputStreamReader(new GZIPInputStream(byteStream));

            readf = new BufferedReader(streamReader);

            String readed;

            while((readed = readf.readLine()) != null) {
                builder.append(readed);
            }

        } catch (IOException e) {
            AppUtils.logError("HttpUtils", "Error in reading r");
        } finally {
            try {
                if (readf != null) readf.close();
            } catch (IOException e) {
                AppUtils.logError("HttpUtils", "Error in closing r");
            }
        }

        String response = builder.toString();
        AppUtils.logSilent("HttpUtils", "Response " + response);

        return response;
    }

    /**
     * Copies data from the input stream to the output
     * @param in the input stream from where data will be read
     * @param out the output stream where data will be written to
     * @param buffer_size the buffer size of the data
     * @throws IOException if there's any reading/writting error
     */
    public static void copyStream(InputStream in, OutputStream out,
                           int buffer_size) throws IOException {
        int read;
        byte[] buffer = new byte[buffer_size];

        // Neither stream is closed here; callers close them.
        while ((read = in.read( buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Downloads a file
     * @param url the url to download from
     * @param filename the filename
     * @return true if everything was ok
     */
    public static boolean downloadFile(String url, String filename) {
        boolean result = false;
        try {
            InputStream input = null;

            // Below version 9, or when opening fails, input stays null. copyStream then throws
            // NullPointerException, caught below, and the result is false.
            if (com.obvotra.components.utils.AppConfig.sdkVersion > 8) input = openGetStream(url, false);

            File localFile = new File(filename);
            // Creates or truncates the file before any data arrives, so a failed download can
            // leave an empty or partial file.
            FileOutputStream fileOutputStream = new FileOutputStream(localFile);


            com.obvotra.components.download.HttpUtils.copyStream(input, fileOutputStream, 2*1024);

            fileOutputStream.flush();

            fileOutputStream.close();
            input.close();

            // True only when the copy and both closes finished without an exception.
            result = true;
        } catch (IOException ex) {
            AppUtils.logErrorWithThrowable("HttpUtils", "IO Exception "+filename+" url "+url, ex);
        } catch (Exception ex) {
            AppUtils.logErrorWithThrowable("HttpUtils", "Exception "+filename+" url "+url, ex);
        }

        return result;
    }
}
