/*
 * Offers one fixed package URL as the latest update without any network request. The version comes
 * from the URL's file name. It is tagged with the given track or, when none is given, with the
 * first UpdateTrack whose name appears as a whole directory of the URL path.
 */
package com.fennerix.update.impl;

import com.fennerix.http.HttpRequestService;
import com.fennerix.update.UpdateSource;
import com.fennerix.update.UpdateTrack;
import com.fennerix.updater.ProductVersion;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.Map;

/**
 * An update source for a fixed package URL.
 */
public class CustomUpdateSource implements UpdateSource {

    private final URL packageUrl;
    private final String updateTrack;

    public CustomUpdateSource(URL packageUrl, String updateTrack) {
        this.packageUrl = packageUrl;
        if (updateTrack != null) this.updateTrack = updateTrack;
        else this.updateTrack = guessUpdateTrack(packageUrl);
    }

    @Override
    public Map.Entry<ProductVersion, URL> getLatest(HttpRequestService httpService) throws IOException {

        String path = packageUrl.getPath();
        String filename = Paths.get(path).getFileName().toString();
        ProductVersion v = new ProductVersion(filename);
        // The track stays null when neither the caller nor the path names one, and then the
        // version is left untagged.
        if (updateTrack != null) v = v.track(updateTrack);

        return new AbstractMap.SimpleImmutableEntry<>(v, packageUrl);
    }

    @Override
    public String toString() {
        String s = packageUrl.toString();
        if (this.updateTrack != null) s += " ("+updateTrack+")";
        return s;
    }

    private static String guessUpdateTrack(URL url) {
        for (UpdateTrack track : UpdateTrack.values()) {
            // A match needs the track's string form enclosed in slashes, so "/x/stable/pkg.zip"
            // matches "stable" but "/x/stable-old/pkg.zip" does not.
            if (url.getPath().contains("/" + track + "/")) return track.toString();
        }
        return null;
    }
}
