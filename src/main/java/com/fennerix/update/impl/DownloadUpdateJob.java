/*
 * Checks an update source for the newest product version and, if it has the same name and
 * architecture as the running product and is newer, downloads it into update storage and returns
 * update info for it. call drives the flow: it reuses a package already in storage, otherwise
 * tries the primary URL and then any fallback URLs in order, validating each download and deleting
 * packages that fail. download streams the HTTP body through the inner PackageWriter, which opens
 * the storage stream when headers arrive and maps bytes written to progress 10 to 90. Most
 * failures end the job with a null result instead of an exception.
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
import com.fennerix.setting.ProgramSettings;
import com.fennerix.update.UpdateInfo;
import com.fennerix.update.UpdateRestartMode;
import com.fennerix.update.UpdateSource;
import com.fennerix.update.UpdateUtil;
import com.fennerix.updater.JavaInstallation;
import com.fennerix.updater.ProductPackage;
import com.fennerix.updater.ProductVersion;
import com.fennerix.updater.UpdateStorage;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DownloadUpdateJob extends BackendJob<UpdateInfo> {

	private static Logger log = LoggerFactory.getLogger(DownloadUpdateJob.class);
	
	private final ProductVersion current;
	private final UpdateSource updateSource;
	private final UpdateStorage updateStorage;
	private final UpdateRestartMode restartMode;
	private final HttpRequestService httpService;
	/**
	 * Java the program is running on, used only to check the package's Java requirement when the
	 * settings do not allow downgrading Java.
	 */
	private final JavaInstallation bootJava;
	
	public DownloadUpdateJob(JavaInstallation bootJava, ProductVersion current, UpdateSource updateSource, UpdateStorage updateStorage, UpdateRestartMode restartMode, HttpRequestService httpService) {
		super("Check for product update online");
		this.bootJava = bootJava;
		this.current = current;
		this.updateSource = updateSource;
		this.updateStorage = updateStorage;
		this.restartMode = restartMode;
		this.httpService = httpService;
	}	
	
	@Override
	public UpdateInfo call() throws Exception {
		// Progress runs 1 while checking, 9 after the version checks, 10 to 90 while downloading,
		// then 90 and 100 around validation.
		setProgressAndInfo(1, "Checking for update at: " + updateSource);
		
		// Key is the newest version offered, value its primary download URL; null means the source
		// offered nothing.
		Map.Entry<ProductVersion, URL> latest = updateSource.getLatest(httpService);
		
		if (latest == null) {
			log.warn("No update found at: " + updateSource);
			return null;
		}
		
		if (!latest.getKey().name().equals(current.name())) {
			log.warn("Update " + latest + " not maching current product: " + current.name());
			return null;
		}
		
		if (!latest.getKey().arch().equals(current.arch())) {
			log.warn("Update " + latest + " not maching current architecture: " + current.arch());
			return null;
		}
		
		if (isCancelled()) {
			log.warn("Cancelled");
			return null;
		}
		
		log.debug("current:" + current + " update:" + latest.getKey());

		setProgress(9);
		
		// Equal or older versions return null without logging, so a null result alone does not say
		// why the job stopped.
		if (!latest.getKey().isNewerThan(current)) {
			return null;
		}
		
		// A non-null package means this version was stored earlier; it is returned as is, without
		// being validated again.
		ProductPackage pp = updateStorage.getPackage(latest.getKey());
		
		if (pp != null) {
			log.debug("Update already exists downloaded: " + latest.getKey().toString());
			return UpdateUtil.toUpdateInfo(pp, restartMode);
		}
		
		// Empty when the source gave no URL, so the loop is skipped and the failure is logged
		// below.
		List<URL> urls = getUrls(latest.getValue());
		
		for (URL url : urls) {
			try {
				pp = download(latest.getKey(), url);
			} catch (CancellationException | InterruptedException e) {
				if (isCancelled()) 
					return null;
			} catch (Exception e) {
				log.warn("Failed to download update from: " + url, e);
			}
			// pp is null here after any failed download, because it was null on entering the loop
			// and is reset after a failed validation.
			if (pp == null) 
				continue;
			
			setProgressAndInfo(90, "Validating downloaded update: " + pp);
			
			try {
				pp.validate();
				
				if (!ProgramSettings.instance().get(ProgramSettings.UPDATE_ALLOW_DOWNGRADE_JAVA)) {
					pp.validateRequiredJava(bootJava);
				}
			} catch (Exception e) {
				log.warn("Downloaded update package failed validation, deleting it", e);
				setProgressAndInfo(100, "Downloaded update not valid: " + e.getMessage());
				try {
					pp.delete();
				} catch (IOException e2) {
					log.error("Failed to delete invalid downloaded update", e2);
				}
				// Reset so that, if this was the last URL, the check after the loop sees that no
				// package was kept.
				pp = null;
				continue;
			}
			
			setProgressAndInfo(100, "Downloaded update is valid: " + pp);
			
			// Reached only for a package that passed validation.
			updateStorage.clean(pp);
			
			break;
		}
		
		if (pp == null) {
			log.error("Could not download update from any update URL");
			return null;
		}
		
		// Runs only after a fresh download, not when an already stored package was returned above.
		updateStorage.resetTryCounter();
		
		return UpdateUtil.toUpdateInfo(pp, restartMode);
	}
	
	/**
	 * Returns the stored package for status 200, null for other statuses or a failed finish, and
	 * throws on cancellation, request failure or a stalled transfer; the partial download is
	 * removed in those cases.
	 */
	private ProductPackage download(ProductVersion version, URL url) throws HttpRequestException, InterruptedException, ExecutionException, TimeoutException {
		HttpRequest request = HttpRequest.GET(url.toString()).build();

		PackageWriter packageWriter = new PackageWriter(version);
		
		// The service passes the response headers to packageWriter.apply and writes the body to
		// the writer it returns; the stall check below counts bytes written while the future is
		// still pending.
		Future<HttpResponseHeaders> future = httpService.executeHttpRequest(request, packageWriter);
		
		int lastReceived = 0;
		int timeoutCount = 0;
		HttpResponseHeaders responseHeaders = null;
		
		// Give up only after three consecutive waits without any new data
		while (responseHeaders == null) {
			if (isCancelled()) {
				future.cancel(true);
				packageWriter.abort();
				throw new CancellationException();
			}
			try {
				responseHeaders = future.get(10, TimeUnit.SECONDS);
			} catch (ExecutionException | CancellationException e) {
				packageWriter.abort();
				throw e;
			} catch (TimeoutException e) {
				// Example: if pos grew from 5000 to 9000 during a wait, the counter resets; three
				// 10-second waits in a row with no new bytes, about 30 seconds, end the download.
				if (packageWriter.pos > lastReceived) {
					timeoutCount = 0;
					lastReceived = packageWriter.pos;
				} else if (++timeoutCount == 3) {
					future.cancel(true);
					packageWriter.abort();
					throw new TimeoutException("Timeout waiting for update data");
				}
			}
		}
		
		if (responseHeaders.getStatusCode() == 200) {
			ProductPackage pp = null;
			try {
				pp = packageWriter.finish();
			} catch (IOException e) {
				log.warn("Failed to finish storing download", e);
				return null;
			}
			log.debug("Finished downloading " + packageWriter.total + " byte update from " + url);			
			return pp;
		}
		
		// apply returned no writer for a non-200 status, so nothing was stored and abort has
		// nothing to remove.
		log.warn(responseHeaders.getStatusLine() + " for " + url);
		
		packageWriter.abort();
		
		return null;
	}
	
	/**
	 * Tries the primary first; the two fallbacks are added only when the fallback setting is on
	 * and the primary is HTTPS on one particular host: the same path over plain HTTP, then HTTPS
	 * on a second host with /dist before the path. The fallbacks keep only scheme, host and path,
	 * so the port and query of the primary are dropped. If building a fallback throws, the URLs
	 * added so far are kept.
	 */
	private List<URL> getUrls(URL primary) {
		List<URL> urls = new ArrayList<>();
		
		if (primary == null) {
			return urls;
		}
		
		urls.add(primary);
		
		if (!ProgramSettings.instance().get(ProgramSettings.UPDATE_DOWNLOAD_FALLBACK)) {
			return urls;
		}
		
		try {
			if (Objects.equals("https", primary.getProtocol()) && Objects.equals("dist.updates.example", primary.getHost())) {
				urls.add(new URI("http", primary.getHost(), primary.getPath(), null).toURL());
				urls.add(new URI("https", "status.updates.example", "/dist" + primary.getPath(), null).toURL());
			}
		} catch (Exception e) {
			log.error("Failed to construct fallback URLs", e);
		}
		
		return urls;
	}
	
	/**
	 * Acts as both the header callback and the body sink for one download; pos counts bytes
	 * written, and total is the announced length, or -1 when the server gives none.
	 */
	private class PackageWriter implements HttpBodyHandler, HttpBodyWriter {

		final ProductVersion version;
		
		UpdateStorage.UpdateOutputStream<ProductPackage> out = null;
		long total;
		int pos = 0;
		int lastPercent = 0;
		
		public PackageWriter(ProductVersion version) {
			this.version = version;
		}
		
		@Override
		public HttpBodyWriter apply(HttpResponseHeaders responseHeaders) throws CancellationException {
			if (responseHeaders.getStatusCode() != 200) {
				return null;
			}
			
			total = responseHeaders.getContentLength() != null ? responseHeaders.getContentLength() : -1;
			
			try {
				out = updateStorage.store(version, total);
			} catch (IOException e) {
				log.error("Failed to open storage for download ", e);
				// apply can only report failure as a CancellationException, so a storage error is
				// logged and turned into one.
				throw new CancellationException();
			}
			
			return this;
		}

		@Override
		public void write(byte[] data, int count) throws IOException, CancellationException {
			if (isCancelled()) 
				throw new CancellationException();
			
			out.write(data, 0, count);
			pos += count;
			// Maps the download onto progress 10 to 90: 40 MB written of 80 MB gives 80 * 40 / 80
			// = 40, so progress becomes 50. The long multiply keeps 80 * pos from overflowing int.
			int percent = ((int)(80L * pos / total));
			if (percent > lastPercent) {
				lastPercent = percent;
				setProgress(10 + percent);
			}
		}
		
		/**
		 * Removes the partial data and clears out, so calling abort again, or calling finish
		 * afterwards, does nothing.
		 */
		void abort() {
			if (out != null) {
				try {
					out.remove();
				} catch (IOException e) {
					log.warn("Failed to remove temporary package download", e);
				}
				out = null;
			}
		}
		
		/**
		 * Closing the stream completes the stored package; clearing out stops a later abort from
		 * removing it.
		 */
		ProductPackage finish() throws IOException {
			if (out != null) {
				out.close();
				ProductPackage pp = out.getPackage();
				out = null;
				return pp;
			}
			return null;
		}
	}
}
