/*
 * Runs a cancellable download as a backend job, trying each URL from urls() until one yields a
 * result that passes validation. For each URL, download starts a GET request with a PackageWriter
 * as body handler. On a 200 the writer opens an output stream through startWriting, streams the
 * bytes into it and reports progress from 10 to 90 percent. It then hands the stream back through
 * downloaded on success, or through aborted on failure, cancellation or a stall. Validation moves
 * progress to 90 and then 100, and finished is called only for the accepted result.
 */
package com.fennerix.update.impl;

import com.fennerix.backend.job.BackendJob;
import com.fennerix.http.HttpBodyHandler;
import com.fennerix.http.HttpBodyWriter;
import com.fennerix.http.HttpRequest;
import com.fennerix.http.HttpRequestException;
import com.fennerix.http.HttpRequestService;
import com.fennerix.http.HttpResponseHeaders;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.updater.UpdateStorage;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class DownloadJob<T> extends BackendJob<T> {

    private static final Logger log = LoggerFactory.getLogger(DownloadJob.class);

    private final HttpRequestService httpService;

    public DownloadJob(String taskName, HttpRequestService httpService) {
        super(taskName);
        this.httpService = httpService;
    }

    @Override
    public T call() throws Exception {

        // t is null at the top of every pass: an exception leaves it unset and a failed validation
        // resets it. A null return therefore means no URL gave a valid download.
        T t = null;
        for (String url : urls()) {
            try {
                t = download(url);
            } catch (CancellationException | InterruptedException ex) {
                // Only a cancellation of this job ends the loop. Otherwise t is still null here,
                // so the next URL is tried.
                if (this.isCancelled()) break;
            } catch (Exception ex) {
                log.warn("Failed to download from: " + url, ex);
                continue;
            }
            if (t == null) continue; // next download url

            this.setProgressAndInfo(90, "Validating download: " + t);

            try {
                this.validate(t);
            } catch (Exception ex) {
                log.warn("Download failed validation: " + t, ex);
                t = null;
                continue; // next url
            }

            this.setProgressAndInfo(100, "Download is valid: " + t);
            this.finished(t);

            break; // downloaded valid package
        }
        return t;
    }

    /** Override to return a list of URLs */
    protected List<String> urls() {
        // A subclass must override this, because call() iterates over the returned list.
        return null;
    }

    protected abstract UpdateStorage.UpdateOutputStream<T> startWriting(long contentLength) throws IOException; // can throw
    protected abstract void aborted(UpdateStorage.UpdateOutputStream<T> out);
    protected abstract T downloaded(UpdateStorage.UpdateOutputStream<T> out);

    /** Throws if the download is corrupt. */
    protected abstract void validate(T result) throws Exception;
    protected abstract void finished(T result);

    // --------------------------------------------------------------------------------
    // HTTP Download business
    // --------------------------------------------------------------------------------

    private T download(String url) throws HttpRequestException, InterruptedException, ExecutionException, TimeoutException {
        HttpRequest request = HttpRequest.GET(url).build();

        PackageWriter writer = new PackageWriter();

        Future<HttpResponseHeaders> future = httpService.executeHttpRequest(request, writer);

        HttpResponseHeaders headers = null;
        // lastPos and timeoutCount detect a stalled transfer. Each ten-second wait that ends
        // without headers counts as a timeout, unless writer.pos grew since the last check.
        int lastPos = 0;
        int timeoutCount = 0;

        while (headers == null) {

            // Check if cancelled
            if (this.isCancelled()) {
                future.cancel(true);
                writer.abort();
                throw new CancellationException();
            }

            // Wait with timeout (so that isCancelled() is checked again)
            try {
                headers = future.get(10, TimeUnit.SECONDS); // may throw CancellationException!
            } catch (ExecutionException | CancellationException ex) {
                writer.abort(); // remove incoming data
                throw ex;
            } catch (TimeoutException tex) {

                // Did we receive more data?
                if (writer.pos > lastPos) {
                    lastPos = writer.pos;
                    timeoutCount = 0;
                    continue; // keep waiting
                }

                // We did not get any more data in this time: We may have stopped downloading.
                timeoutCount += 1;
                // Three waits in a row without new bytes, about 30 seconds of silence, cancel the
                // request. A wait that brings new bytes resets the count to zero.
                if (timeoutCount == 3) { // no data for 30 seconds?
                    future.cancel(true); // will really stop the download
                    writer.abort(); // remove incoming data
                    throw new TimeoutException("Timeout waiting for download data");
                } else {
                    continue; // let's wait some more...
                }
            }
        }

        // Status?
        if (headers.getStatusCode() == 200) {

            T t = null;
            try {
                // A null from finish or from downloaded is returned as it is, and call() then
                // moves on to the next URL.
                t = writer.finish();
            } catch (IOException ex) {
                log.warn("Failed to finish storing download", ex);
                return null; // Failed
            }
            log.debug("Finished downloading "+writer.pos +" bytes from " + url);
            return t;
        } else {
            log.warn(headers.getStatusLine() + " for " + url);
        }

        // For a non-200 status, apply opened no stream, so this abort only acts if a stream is
        // still held.
        writer.abort();
        return null;
    }

    /**
     * The out field is set in apply and cleared by abort or finish, so each stream reaches at most
     * one of aborted or downloaded.
     */
    private class PackageWriter implements HttpBodyHandler, HttpBodyWriter {

        UpdateStorage.UpdateOutputStream<T> out = null;

        Long contentLength;
        int pos = 0;
        int lastPercent = 0;

        @Override
        public HttpBodyWriter apply(HttpResponseHeaders headers) throws CancellationException
        {
            // Returning null for a non-200 status means no storage is opened for an error body.
            if (headers.getStatusCode() != 200) return null; // don't care

            contentLength = headers.getContentLength();
            try {
                // An unknown content length is passed on as -1.
                out = startWriting(contentLength != null ? contentLength : -1);
            } catch (IOException ex) {
                abort();
                // The failed open is reported to the request as a cancellation, which ends this
                // URL's attempt.
                throw new CancellationException(); // cancel write
            }
            return this;
        }

        @Override
        public void write(byte[] buffer, int length) throws IOException, CancellationException {

            // Cancelled?
            if (DownloadJob.this.isCancelled()) throw new CancellationException();

            out.write(buffer, 0, length);
            pos += length;

            if (contentLength != null) {
                // Bytes map to 0 to 80 percent, shifted by 10: 5,000 of 20,000 bytes gives 20, so
                // progress is 30. Progress only rises, and it is not updated at all when the
                // length is unknown.
                int percent = (int)(pos * 80L / contentLength);
                if (percent > lastPercent) {
                    lastPercent = percent;
                    DownloadJob.this.setProgress(10 + percent);
                }
            }
        }

        void abort() {
            if (out != null) {
                DownloadJob.this.aborted(out);
                // Clearing out ensures aborted runs at most once, even though apply and download
                // can both call abort.
                out = null;
            }
        }

        T finish() throws IOException {
            if (out != null) {
                T t = DownloadJob.this.downloaded(out);
                out = null;
                return t;
            }
            return null;
        }

    }

}
