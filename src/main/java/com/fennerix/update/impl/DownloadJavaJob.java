/*
 * Downloads a Java runtime archive for one JavaIdentifier into UpdateStorage, while DownloadJob
 * supplies mirror fallback, progress and validation. The remote file name is built from the
 * runtime type, architecture, cleaned version and the archive ending for that architecture, and is
 * appended to each mirror in turn. On abort the partial file is removed. A completed download is
 * closed into a JavaPackage, which must pass PackageUtil.validate before the job returns it.
 */
package com.fennerix.update.impl;

import com.fennerix.http.HttpRequestService;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.updater.JavaIdentifier;
import com.fennerix.updater.JavaPackage;
import com.fennerix.updater.UpdateStorage;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class DownloadJavaJob extends DownloadJob<JavaPackage> {

    private static final Logger log = LoggerFactory.getLogger(DownloadJavaJob.class);

    private final UpdateStorage updateStorage;
    private final JavaIdentifier version;

    public DownloadJavaJob(
            HttpRequestService httpService, UpdateStorage updateStorage,
            JavaIdentifier version) {
        super("Download Java update " + version, httpService);
        this.updateStorage = updateStorage;
        this.version = version;
    }

    @Override
    protected List<String> urls() {
        String remoteFileName = remoteFileName();
        // Mirrors are tried in this order and the first valid download wins. The linked directory
        // is preferred, and the proxy is last.
        return Arrays.asList(
                "https://dist.updates.example/java/adoptopenjdk-linked/"+remoteFileName,
                "https://dist.updates.example/java/adoptopenjdk/"+remoteFileName,
                "http://dist.updates.example/java/adoptopenjdk/"+remoteFileName,
                // backup proxy
                "https://status.updates.example/dist/java/adoptopenjdk/"+remoteFileName
        );
    }

    @Override
    protected UpdateStorage.UpdateOutputStream<JavaPackage> startWriting(long contentLength) throws IOException {
        return updateStorage.storeJava(version, contentLength);
    }

    @Override
    protected void aborted(UpdateStorage.UpdateOutputStream<JavaPackage> out) {
        log.debug(""+out);
        if (out != null) {
            try {
                // Removing the partial file keeps a broken archive out of storage; a failure to
                // remove it is only logged.
                out.remove();
            } catch (IOException ex) {
                log.warn("Failed to remove partial download: " + out, ex);
            }
        }
    }

    @Override
    protected JavaPackage downloaded(UpdateStorage.UpdateOutputStream<JavaPackage> out) {
        try {
            // The stream is closed before its package is read. If closing fails, the null result
            // makes DownloadJob try the next mirror.
            out.close();
            return out.getPackage();
        } catch (IOException ex) {
            log.warn("Failed to complete download: " + out, ex);
            return null;
        }
    }

    @Override
    protected void validate(JavaPackage jp) throws Exception {
        PackageUtil.validate(jp);
    }

    @Override
    protected void finished(JavaPackage jp) {
        // nothing
    }

    private String remoteFileName() {
        // Parts are joined with underscores: type, then architecture, then the cleaned version,
        // followed directly by the ending of the archive format chosen for that architecture.
        return version.type() + "_" + version.architecture() + "_" + version.version().clean()
                + JavaPackage.getArchiveFormat(version.architecture()).fileEnding();
    }

}
