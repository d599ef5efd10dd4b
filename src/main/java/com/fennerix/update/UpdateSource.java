package com.fennerix.update;

import com.fennerix.http.HttpRequestService;
import com.fennerix.updater.ProductVersion;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * Supplies the newest available product version together with the URL to download that version
 * from.
 */
public interface UpdateSource {
    
    /**
     * @return A product version and a url to download that specific version from the update source.
     * @throws IOException If communication fails
     */
    Map.Entry<ProductVersion, URL> getLatest(HttpRequestService requestService) throws IOException;

}
