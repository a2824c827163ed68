package com.obvotra.components.download;

/**
 * Abstract class that models an MLResponse
 */
public abstract class MLResponse {

    /**
     * gets the content type of the response
     * @return the string with the content type
     */
    public abstract String getContentType();

    /**
     * Gets the content of a response
     * @return the string with the content
     */
    public abstract String getContent();

}
