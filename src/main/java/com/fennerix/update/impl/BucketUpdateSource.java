/*
 * Finds the newest update package for one product variant, architecture and update track in a
 * storage bucket. getLatest builds a list of candidate bucket roots and asks each one in turn for
 * its "latest-<arch>.zip" entry, with redirects turned off. It stops at the first root that yields
 * a package URI. The bucket answers either with a 200 text/plain body naming the package, which is
 * resolved against the latest URI, or with a 301 whose Location header points at the package. The
 * package file name becomes the ProductVersion, tagged with the configured track.
 */
package com.fennerix.update.impl;

import com.fennerix.http.HttpRequest;
import com.fennerix.http.HttpRequestException;
import com.fennerix.http.HttpRequestService;
import com.fennerix.http.HttpResponseHeaders;
import com.fennerix.http.StringBodyHandler;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.update.UpdateSource;
import com.fennerix.updater.ProductVersion;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BucketUpdateSource implements UpdateSource {

private static final Logger log = LoggerFactory.getLogger(BucketUpdateSource.class);


    private final URI mainBucketUri;
    private final String productVariant;
    private final String arch;
    private final String updateTrack;

    public BucketUpdateSource(String mainBucketUrl, String productVariant, String arch, String updateTrack) {
        // The trailing slash matters because URI.resolve replaces the last path segment of a base
        // that lacks one: resolving "v/stable/latest-x64.zip" against ".../bucket" would replace
        // "bucket" instead of appending after it.
        if (!mainBucketUrl.endsWith("/")) mainBucketUrl += '/';
        this.mainBucketUri = URI.create(mainBucketUrl);
        this.productVariant = productVariant;
        this.arch = arch;
        this.updateTrack = updateTrack;
    }

    @Override
    public Map.Entry<ProductVersion, URL> getLatest(HttpRequestService httpService) throws IOException {

        // Try all possible variants of the bucket URL (http vs https, etc)
        URI uri = null;
        // Roots are tried in order. A thrown failure is logged and the next root is tried, and so
        // is a null result such as a bad status or an empty body, so only the first non-null URI
        // is used.
        for (URI b : allBucketUris(this.mainBucketUri)) {
            URI latestUri = latestUri(b);
            try {
                uri = getUpdateUri(b, latestUri, httpService);
            } catch (Exception e) {
                log.warn("Failed to resolve latest link: " + latestUri, e);
                continue;
            }
            if (uri != null) break;
        }
        // Callers get null, not an exception, when no root produced a package.
        if (uri == null) return null;

        String path = uri.getPath();
        // Only the last path segment is used, so for a path ".../stable/pkg-1.2.zip" the version
        // is built from "pkg-1.2.zip" alone.
        String filename = Paths.get(path).getFileName().toString();
        return new AbstractMap.SimpleImmutableEntry<>(new ProductVersion(filename).track(updateTrack), uri.toURL());

    }

    @Override
    public String toString() {
        return latestUri(mainBucketUri).toString();
    }

    private URI latestUri(URI baseUri) {
        // With variant "desktop", track "stable" and arch "x64" this gives
        // "desktop/stable/latest-x64.zip". The path is relative, so it lands under the bucket
        // root's path.
        String latestPath = productVariant + "/" + updateTrack + "/latest-" + arch + ".zip";
        return baseUri.resolve(latestPath);
    }

    private URI getUpdateUri(URI bucketUri, URI latestUri, HttpRequestService httpService)
            throws HttpRequestException, InterruptedException, TimeoutException {

        // Redirects are off so that a 301 reaches this code and its Location can be read as the
        // package link, instead of the package bytes being fetched.
        HttpRequest request = new HttpRequest(
                UUID.randomUUID(), "GET", latestUri.toString(), null, null
        ).followRedirects(false);

        StringBodyHandler bodyHandler = new StringBodyHandler("UTF-8");

        Future<HttpResponseHeaders> future = httpService.executeHttpRequest(request, bodyHandler);

        HttpResponseHeaders headers;
        try {
            // Waits at most ten seconds for the response. A TimeoutException goes up to getLatest,
            // which logs it and tries the next root.
            headers = future.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // The cause is unwrapped so that callers see the same checked exceptions as from a
            // direct call. A cancellation counts as "no result" rather than as an error.
            if (e.getCause() instanceof HttpRequestException) {
                throw (HttpRequestException) e.getCause();
            } else if (e.getCause() instanceof InterruptedException) {
                throw (InterruptedException) e.getCause();
            } else if (e.getCause() instanceof TimeoutException) {
                throw (TimeoutException) e.getCause();
            } else if (e.getCause() instanceof CancellationException) {
                return null; // ok
            } else {
                throw new HttpRequestException("Failure receiving response", e);
            }
        } catch (CancellationException e) {
            return null; // ok
        }

        try {
            // A status-code 200 with a text/plain body holds the link to the package.
            // A 301 is a redirect to the package.
            int statusCode = headers.getStatusCode();
            Object cType = headers.getHeaders().get("Content-Type");
            // The Content-Type must equal "text/plain" exactly; any other value, including one
            // with parameters, goes to the unexpected-status branch.
            if (statusCode == 200 && "text/plain".equals(cType)) {

                return extractFromBody(latestUri, bodyHandler.getString());

            } else if (statusCode == 301) {
                Object location = headers.getHeaders().get("Location");
                if (location instanceof String) {
                    return this.extractFromLocationHeader(bucketUri, latestUri, (String) location);
                } else {
                    log.warn("Unexpected redirect Location: " + location);
                    return null; // fail
                }
            } else {
                log.warn("Unexpected response status-code " + statusCode + " from: "+latestUri);
                return null; // fail
            }

        } catch (Exception e) {
            // Any failure while reading the response, including a malformed Location, is logged
            // and turned into null, so getLatest moves on to the next root.
            log.error("Failed to get update URI", e);
            return null; // fail
        }

    }

    private URI extractFromBody(URI latestUri, String body) {
        if (body == null || body.isBlank()) {
            log.warn("No body data return from: "+latestUri);
            return null; // fail
        } else {
            // The body is trimmed and resolved relative to the latest URI. A body "pkg-1.2.zip"
            // for ".../stable/latest-x64.zip" gives ".../stable/pkg-1.2.zip", while an absolute
            // URL in the body is used as it stands.
            return latestUri.resolve(body.strip());
        }
    }

    private URI extractFromLocationHeader(URI baseUri, URI latestUri, String location) throws URISyntaxException {
        if (location == null || location.isEmpty()) return null;
        else if (location.contains("://")) {
            return new URI(location); // Full URL!
        } else {
            // A location that is only a path is appended to the bucket path.
            String resultPath = appendPath(baseUri.getPath(), location);
            // With bucket path "/bucket/" and location "/desktop/stable/pkg.zip", the joined path
            // is "/bucket/desktop/stable/pkg.zip". Resolving it against the bucket root keeps that
            // root's scheme and host.
            return baseUri.resolve(URI.create(resultPath));
        }
    }

    /**
     * Joins two path pieces with exactly one slash between them: "/a/" + "/b", "/a" + "b" and
     * "/a/" + "b" all give "/a/b". A null or empty piece returns the other piece unchanged.
     */
    private static String appendPath(String p1, String p2) {
        if (p1 == null || p1.isEmpty()) return p2;
        if (p2 == null || p2.isEmpty()) return p1;
        // The bucket main-path will always end with a /
        // Make sure that we do not have a // in the result!
        if (p1.endsWith("/")) {
            if (p2.startsWith("/")) {
                return p1 + p2.substring(1);
            }
        } else {
            if (!p2.startsWith("/")) {
                return p1 + "/" + p2;
            }
        }
        return p1 + p2;
    }

    private List<URI> allBucketUris(URI uri) {
        List<URI> uris = new ArrayList<>();
        // The configured root always comes first and so is preferred; the roots added below are
        // only fallbacks.
        uris.add(uri);

        if ("https".equalsIgnoreCase(uri.getScheme())) {
            // Hmmm... try http as well?!
            try {
                // Only the scheme changes. Host, path and fragment are kept, but port, query and
                // user info are not carried over.
                uris.add(new URI("http", uri.getHost(), uri.getPath(), uri.getFragment()));
            } catch (URISyntaxException e) {
                // Should never happen!
            }
        }

        if ("dist.updates.example".equalsIgnoreCase(uri.getHost())) {
            // Hmmm... try proxy as well?!
            try {
                // For one specific distribution host, a proxy root on another host is added that
                // serves the same bucket under an extra "/dist" prefix, so path "/bucket/" becomes
                // "/dist/bucket/".
                uris.add(new URI("https", "status.updates.example", "/dist"+uri.getPath(), uri.getFragment()));
            } catch (URISyntaxException e) {
                // Should never happen!
            }
        }

        return uris;
    }

}
