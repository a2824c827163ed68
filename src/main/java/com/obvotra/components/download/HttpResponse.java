package com.obvotra.components.download;

import com.obvotra.components.utils.AppUtils;

import java.io.IOException;

import okhttp3.Response;

/**
 * HttpResponse adapter of MLResponse
 */
public class HttpResponse extends MLResponse {

    private Response response;

    /**
     * Creates a MLResponse from an http response
     * @param response the http response, may be null
     */
    public HttpResponse(Response response) {
        // response is null when the post failed before any response arrived.
        this.response = response;
    }


    public String getContentType() {
        // Null when there is no response.
        return response != null ? response.header("Content-Type") : null;
    }


    public String getContent() {
        if (response != null) {
            try {
                return response.body().string();

            } catch (IOException e) {
                AppUtils.logErrorWithThrowable("MLResponse", "Error getting content as String", e);
            }
        }

        // Null when there is no response or reading the content threw IOException.
        return null;
    }
}
