package com.fyber.fairbid.http.request;

/**
 * A null or empty getBody() value makes HttpClient send a GET; anything else makes it a POST.
 */
public interface RequestBody {

    /**
     * @return Returns the content type from this body which will be later assigned to the
     * {@link java.net.HttpURLConnection}.
     */
    String getContentType();


    /**
     * @return Returns the body to be sent in a POST request
     */
    String getBody();

}
