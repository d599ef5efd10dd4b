/*
 * Manages product updates for the running backend. It checks an update source through a background
 * download job, keeps the resulting pending update, makes sure the Java version that update needs
 * is installed, verified and set as boot Java, and then asks the application to restart according
 * to the restart mode. Messages drive most of the flow: heartbeats call checkRestart, update
 * commands start a throttled update check, and discovery and stitcher events hold back restarts.
 * Java installs run as a chain of download, unpack and verify jobs whose post-run callbacks start
 * the next step and finally call checkRestart again. Message handling and job callbacks share the
 * pending update, the in-flight download future, the Java job counter and the blocked reason, and
 * bind(Location) must run before most methods, since it creates the update storage they read.
 */
package com.fennerix.update.impl;

import com.fennerix.backend.job.BackendJob;
import com.fennerix.backend.job.BackendJobManager;
import com.fennerix.backend.job.JobGroup;
import com.fennerix.backend.job.PostRunnable;
import com.fennerix.customer.Customer;
import com.fennerix.customer.StateInfo;
import com.fennerix.events.BackendEvent;
import com.fennerix.events.BackendEventModule;
import com.fennerix.http.HttpRequestService;
import com.fennerix.location.Location;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.messaging.Message;
import com.fennerix.messaging.MessageHandler;
import com.fennerix.messaging.Messaging;
import com.fennerix.messaging.Topic;
import com.fennerix.messaging.Topics;
import com.fennerix.notification.Notification;
import com.fennerix.notification.NotificationLevel;
import com.fennerix.notification.NotificationService;
import com.fennerix.notification.NotificationTopics;
import com.fennerix.notification.actions.NotificationActionReroute;
import com.fennerix.notification.origins.NotificationOriginCore;
import com.fennerix.notification.targets.NotificationTargetGroup;
import com.fennerix.osgi.ProductInfo;
import com.fennerix.setting.BackendMode;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.setting.SystemState;
import com.fennerix.update.BootJavaManager;
import com.fennerix.update.BootJavaManagerException;
import com.fennerix.update.UpdateInfo;
import com.fennerix.update.UpdateRestartMode;
import com.fennerix.update.UpdateService;
import com.fennerix.update.UpdateSource;
import com.fennerix.update.UpdateTrack;
import com.fennerix.update.UpdateUtil;
import com.fennerix.updater.JavaIdentifier;
import com.fennerix.updater.JavaInstallation;
import com.fennerix.updater.JavaInstallation.VerifyResult;
import com.fennerix.updater.JavaPackage;
import com.fennerix.updater.JavaPackageType;
import com.fennerix.updater.ProductDirectory;
import com.fennerix.updater.ProductPackage;
import com.fennerix.updater.ProductVersion;
import com.fennerix.updater.ProductVersionLock;
import com.fennerix.updater.SemVersion;
import com.fennerix.updater.UpdateStorage;
import com.fennerix.users.DefaultGroupIDs;
import com.fennerix.vfs.impl.local.LocalResolver;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.BundleContext;

/**
 * Update service implementation handling product updates, required Java installations, the boot Java and restarts for
 * applying updates.
 */
public class UpdateServiceImpl implements UpdateService, MessageHandler, StateInfo
{
	private static Logger log = LoggerFactory.getLogger( UpdateServiceImpl.class );

	/**
	 * Package type used for every Java this service installs; both the public installJava and
	 * isJavaInstalled build their identifiers with it.
	 */
	private static final JavaPackageType JAVA_TYPE = JavaPackageType.jre;

	/**
	 * Rooted at the install path; holds installed Java runtimes and leftover unpack directories,
	 * and is read or changed by the list, uninstall, unpack and verify steps.
	 */
	private final ProductDirectory productDir = new ProductDirectory( SystemState.getInstallPath() );

	private Customer customer;
	/**
	 * Created in bind(Location) and null until then; only updateVersionLock, getProperties and the
	 * private update check test for null.
	 */
	private UpdateStorage updateStorage;
	private BackendJobManager jobManager;
	private NotificationService notificationService;

	private HttpRequestService httpRequestService;

	/**
	 * Future of the single update download job in flight; set when the job is submitted and
	 * cleared in its post-run, so a second check while it runs gets the same future back.
	 */
	private Future<UpdateInfo> downloadUpdateFuture = null;

	/**
	 * Cached update that is newer than the running version; filled from storage by hasUpdate or by
	 * a finished download, and cleared by deleteUpdate.
	 */
	private UpdateInfo pendingUpdate = null;

	/**
	 * The Java download, unpack and verify jobs running. A job's post run starts the next job
	 * before its own count ends, so this stays above 0 until an install has ended.
	 */
	private final AtomicInteger javaJobsRunning = new AtomicInteger();

	/**
	 * Restart waiting for discovery and stitcher to finish; created by restart and handed to the
	 * job manager by handleMessage once both flags are false.
	 */
	private DelayedRestartJob delayedRestartJob = null;

	/**
	 * One hour in milliseconds; update commands that repeat the last URL within this window are
	 * skipped.
	 */
	private static final long heartbeatUpdateCheckInterval = 3600000;
	/**
	 * Time of the last update check started by an update command, used with the URL below for the
	 * throttle in handleMessage.
	 */
	private long lastHeartbeatUpdateCheck = 0;
	private URL lastHeartbeatUpdateCheckURL = null;

	/**
	 * Set by discovery and stitcher events; while either flag is true a restart is only scheduled,
	 * not posted.
	 */
	private boolean discoveryRunning = false;
	private boolean stitcherRunning = false;

	/**
	 * Last reason the update process stopped, reported by getProperties; overwritten by each
	 * failing step and cleared when a download job completes without an exception.
	 */
	private String updateBlockedReason = null;

	@Override
	public String getUpdateTrack()
	{
		return ProgramSettings.instance().get( ProgramSettings.UPDATE_TRACK );
	}

	/**
	 * Set update track (eg stable, prerelease etc - see {@link UpdateTrack}).
	 *
	 * @param track
	 *            New track, or null.
	 * @throws IllegalArgumentException
	 *             If the track is unknown.
	 */
	@Override
	public void setUpdateTrack( String track )
	{
		// A null track is stored as is; any other value is lower-cased before it is checked
		// against the UpdateTrack constants, so mixed-case input is stored lower-cased.
		if ( track != null )
		{
			track = track.toLowerCase();

			try
			{
				UpdateTrack.valueOf( track );
			}
			catch ( IllegalArgumentException e )
			{
				// Rethrown with the offending track in the message instead of the enum's own text.
				throw new IllegalArgumentException( "Unknown update track: " + track );
			}
		}

		ProgramSettings.instance().set( ProgramSettings.UPDATE_TRACK, track );
		log.debug( "Update track: " + track );
	}

	@Override
	public UpdateRestartMode getRestartMode()
	{
		// The stored value is lower-cased before the lookup, so a name saved by setRestartMode
		// maps back to the matching lower-case constant.
		return UpdateRestartMode.valueOf( ProgramSettings.instance().get( ProgramSettings.UPDATE_RESTART ).toLowerCase() );
	}

	@Override
	public void setRestartMode( UpdateRestartMode mode )
	{
		ProgramSettings.instance().set( ProgramSettings.UPDATE_RESTART, mode.name() );
		log.debug( "Update restart: " + mode );
	}

	@Override
	public String getUpdateVersionLock()
	{
		// First check manual (user) version lock
		String s = ProgramSettings.instance().get( ProgramSettings.UPDATE_VERSION_LOCK_MANUAL );
		// A blank manual lock counts as unset, so a manual value of only spaces falls through to
		// the automatic lock.
		if ( s == null || s.isBlank() )
		{
			// No manually locked version, use auto version lock
			s = ProgramSettings.instance().get( ProgramSettings.UPDATE_VERSION_LOCK_AUTO );
		}
		return s;
	}

	@Override
	public void updateVersionLock()
	{
		// Called from bind(Location) and hasUpdate; without storage there is nothing to sync.
		if ( updateStorage == null )
		{
			return;
		}

		try
		{
			// Below will throw exception on invalid format
			String updateVersionLock = getUpdateVersionLock();
			// A missing or blank lock becomes null, which removes any lock from storage below.
			SemVersion lock = null;
			if ( updateVersionLock != null && !updateVersionLock.isBlank() )
			{
				lock = new SemVersion( updateVersionLock );
			}
			// Storage is written only when the parsed lock differs, so the repeated calls from
			// hasUpdate cause no extra writes or log lines.
			if ( !Objects.equals( updateStorage.getUpdateVersionLock(), lock ) )
			{
				updateStorage.setUpdateVersionLock( lock );

				if ( lock == null )
				{
					log.debug( "Version lock removed" );
				}
				else
				{
					log.debug( "Updated version lock to " + lock );
				}
			}
		}
		catch ( Exception e )
		{
			log.error( "Failed to update version lock", e );

			/*
			 * The settings contained an invalid version lock. Remove it from storage to fallback to not-locked for further
			 * operations on this service.
			 */
			try
			{
				updateStorage.setUpdateVersionLock( null );
			}
			catch ( Exception e1 )
			{
				log.error( "Failed to clear version lock", e1 );
			}
		}
	}

	@Override
	public UpdateInfo hasUpdate()
	{
		// Storage is read only while nothing is cached; once set, the cached update is reused
		// until deleteUpdate clears it.
		if ( pendingUpdate == null )
		{
			ProductPackage pkg = updateStorage.getUpdate();
			// Only update pending when we know of a newer product
			if ( pkg != null && pkg.version().isNewerThan( UpdateUtil.getCurrentVersion() ) )
			{
				pendingUpdate = UpdateUtil.toUpdateInfo( pkg, getRestartMode() );
			}
		}

		// Syncs the lock from settings into storage first, so the check below uses the current
		// lock.
		updateVersionLock();

		// Verify pending update against current version lock
		SemVersion lock = updateStorage.getUpdateVersionLock();
		if ( pendingUpdate != null && lock != null )
		{
			try
			{
				// A non-null message means the lock forbids this version; the update stays cached
				// but is hidden from callers for as long as the lock holds.
				String msg = ProductVersionLock.canUpdate( pendingUpdate.getVersion(), lock );
				if ( msg != null )
				{
					log.debug( "Ignoring pending update: " + msg );
					return null;
				}
			}
			catch ( Exception e )
			{
				// On a lock error the pending update is returned without filtering.
				log.error( "Failed to handle version lock: " + lock, e );
			}
		}

		return pendingUpdate;
	}

	@Override
	public Collection<JavaIdentifier> hasJavaUpdates()
	{
		// Lists the Java packages held in update storage; verifyInstalledJava removes a package
		// from storage once its install verifies OK.
		return updateStorage.listJavaPackages();
	}

	@Override
	public Future<UpdateInfo> checkForUpdate( String updateTrack, UpdateRestartMode restartMode )
	{
		// Null arguments fall back to the stored settings.
		if ( updateTrack == null )
		{
			updateTrack = getUpdateTrack();
		}
		if ( restartMode == null )
		{
			restartMode = getRestartMode();
		}

		// Current version must be known to check for updates
		ProductVersion cur = UpdateUtil.getCurrentVersion();
		if ( cur == null )
		{
			log.debug( "Skipped checking for update since we don't know current revision (" + ProductInfo.getBuild() + ")" );
			return null;
		}

		// The bucket source combines the customer's update URL with the running variant and
		// architecture and the chosen track.
		if ( customer != null && customer.getUpdateUrl() != null )
		{
			return checkForUpdate( new BucketUpdateSource( customer.getUpdateUrl(), cur.variant(), cur.arch(), updateTrack ), restartMode );
		}

		log.warn( "Skipped checking for update since no customer is active or does not provide any updateUrl" );

		return null;
	}

	@Override
	public Future<UpdateInfo> checkForUpdate( URL updatePackageUrl, UpdateRestartMode restartMode )
	{
		// Unlike the track overload, a null URL is rejected here instead of replaced by a default.
		if ( updatePackageUrl == null )
		{
			throw new IllegalArgumentException( "updatePackageUrl can not be null" );
		}
		if ( restartMode == null )
		{
			restartMode = getRestartMode();
		}

		// Goes through the same single-job path as the track-based check.
		return checkForUpdate( new CustomUpdateSource( updatePackageUrl, null ), restartMode );
	}

	@Override
	public UpdateInfo deleteUpdate()
	{
		UpdateInfo info = null;
		// Clearing the cache makes the next hasUpdate read storage again.
		pendingUpdate = null;

		ProductPackage pkg = updateStorage.getUpdate();
		if ( pkg != null )
		{
			// Built before the storage is cleaned, so the caller learns which update was removed;
			// stays null when none was stored.
			info = UpdateUtil.toUpdateInfo( pkg, getRestartMode() );
		}
		updateStorage.clean( null );

		// Remove leftover unpack directories in the product directory
		Collection<?> unpackDirs = productDir.removeUnpackDirs();
		if ( unpackDirs != null && !unpackDirs.isEmpty() )
		{
			log.debug( "Removed unpack directories: " + unpackDirs );
		}

		return info;
	}

	@Override
	public Collection<JavaInstallation> listInstalledJava()
	{
		try
		{
			return productDir.listJava();
		}
		catch ( IOException e )
		{
			// A listing error yields an empty list, so callers act as if no Java is installed.
			log.error( "Failed to list installed Java" );
			return Collections.emptyList();
		}
	}

	public JavaInstallation getBootJava() throws BootJavaManagerException
	{
		// When isLaunchedByEclipse is true, the running Java counts as boot Java and the boot Java
		// manager is not asked.
		if ( SystemState.isLaunchedByEclipse() )
		{
			return JavaInstallation.getRunning();
		}

		// Otherwise the boot Java manager picks the boot Java among the installations found in the
		// product directory.
		return BootJavaManager.getBootJavaManager().getBootJava( listInstalledJava() );
	}

	protected void setBootJava( JavaInstallation java ) throws BootJavaManagerException
	{
		// Matches getBootJava: in this launch mode nothing is written, so a later getBootJava
		// still returns the running Java.
		if ( SystemState.isLaunchedByEclipse() )
		{
			log.debug( "Running from Eclipse, faked setting boot Java to: " + java.directory() );
			return;
		}

		BootJavaManager.getBootJavaManager().setBootJava( java );
	}

	public String getBootJavaLocation()
	{
		try
		{
			// A manager error is reported as null; getProperties and updateBootJava print the
			// result next to other details.
			return BootJavaManager.getBootJavaManager().getBootJavaLocation();
		}
		catch ( BootJavaManagerException e )
		{
			return null;
		}
	}

	@Override
	public void installJava( SemVersion version )
	{
		// Builds the identifier from the fixed package type and the running architecture, then
		// takes the same path as a required-Java install.
		installJava( new JavaIdentifier( JAVA_TYPE, UpdateUtil.getCurrentArch(), version ) );
	}

	public JavaInstallation getInstalledJava( SemVersion version )
	{
		// Matches on version only; the first installation with an equal version wins.
		for ( JavaInstallation inst : listInstalledJava() )
		{
			if ( inst.version().equals( version ) )
			{
				return inst;
			}
		}

		return null;
	}

	public void uninstallJava( JavaInstallation java ) throws IOException
	{
		// Refuses any installation whose directory lies under the running Java's directory,
		// because removing it would delete the runtime in use.
		if ( java.directory().startsWith( JavaInstallation.getRunning().directory() ) )
		{
			throw new IllegalArgumentException( "Can not uninstall Java currently in use: " + java );
		}

		// removeJava returns false when nothing was removed, which is logged at debug level only.
		if ( productDir.removeJava( java ) )
		{
			log.info( "Uninstalled " + java.version() + " at " + java.directory() );
		}
		else
		{
			log.debug( "Nothing uninstalled" );
		}
	}

	@Override
	public String getSourceName()
	{
		return "update";
	}

	@Override
	public Map<String, Object> getProperties()
	{
		// Builds a state snapshot; calling hasUpdate here also syncs the version lock as a side
		// effect.
		Map<String, Object> props = new HashMap<>();
		props.put( "updateTrack", getUpdateTrack() );
		props.put( "updateRestart", getRestartMode() );

		UpdateInfo hasUpdate = hasUpdate();
		if ( hasUpdate != null )
		{
			props.put( "availableUpdate", hasUpdate );
		}

		Collection<JavaIdentifier> hasJavaUpdates = hasJavaUpdates();
		if ( hasJavaUpdates != null && !hasJavaUpdates.isEmpty() )
		{
			// Keeps the highest version; for example, packages 17.0.8 and 21.0.1 report 21.0.1.
			JavaIdentifier newest = null;
			for ( JavaIdentifier java : hasJavaUpdates )
			{
				if ( newest == null || newest.version().compareTo( java.version() ) < 0 )
				{
					newest = java;
				}
			}
			props.put( "availableJavaUpdate", newest.version() );
		}

		Collection<JavaInstallation> installedJavas = listInstalledJava();
		if ( installedJavas != null && !installedJavas.isEmpty() )
		{
			JavaInstallation newest = null;
			// Finds the highest installed version the same way as for the stored packages.
			for ( JavaInstallation inst : installedJavas )
			{
				if ( newest == null || newest.version().compareTo( inst.version() ) < 0 )
				{
					newest = inst;
				}
			}
			props.put( "installedJava", newest.identifier().version() );
		}

		JavaInstallation bootJava = null;
		try
		{
			bootJava = getBootJava();
		}
		catch ( BootJavaManagerException e )
		{
			// In this launch mode the warning leaves out the stack trace.
			if ( SystemState.isLaunchedByEclipse() )
			{
				log.warn( "Failed to get boot java: " + e.getMessage() );
			}
			else
			{
				log.warn( "Failed to get boot java: " + e.getMessage(), e );
			}
		}
		if ( bootJava != null )
		{
			props.put( "bootJava", bootJava.directory().toString() );
		}
		else
		{
			// With no managed boot Java the raw location is shown, or "Unmanaged: null" if the
			// manager fails as well.
			props.put( "bootJava", "Unmanaged: " + getBootJavaLocation() );
		}

		if ( updateStorage != null )
		{
			// Include last update properties from updater
			Properties updaterProps = null;
			// Load properties from disk
			try
			{
				updaterProps = updateStorage.getProperties();
			}
			catch ( IOException e )
			{
				log.warn( "Could not load updater properties", e );
			}
			if ( updaterProps != null )
			{
				String key;
				String value;
				// Each updater property except "exception" (in any case) is copied with a
				// lastUpdate prefix and its first letter upper-cased; for example, key status
				// becomes lastUpdateStatus.
				for ( Object o : updaterProps.keySet() )
				{
					key = o.toString();
					if ( key.equalsIgnoreCase( "exception" ) )
					{
						continue;
					}

					value = updaterProps.getProperty( key );
					if ( value != null )
					{
						props.put( "lastUpdate" + key.substring( 0, 1 ).toUpperCase() + key.substring( 1 ), value );
					}
				}
			}
		}

		if ( delayedRestartJob != null )
		{
			// Shows which of the two activities is still holding back a scheduled restart.
			props.put( "updateDelayedRestart", "Running discovery:" + discoveryRunning + " stitcher:" + stitcherRunning );
		}

		if ( updateBlockedReason != null )
		{
			props.put( "updateBlockedReason", updateBlockedReason );
		}

		return props;
	}

	@Override
	public void handleMessage( Message message )
	{
		// Heartbeats only retry a pending restart; they never start an update check.
		if ( message.getTopic().equals( Topics.APPLICATION_EVENT_HEARTBEAT ) )
		{
			checkRestart();
		}
		else if ( message.getTopic().equals( Topics.APPLICATION_CMD_UPDATE ) )
		{
			URL u = (URL) message.getProperty( Topics.APPLICATION_CMD_UPDATE_URL );
			// A check runs when the URL differs from the last one or the last check is over an
			// hour old; for example, the same URL 30 minutes after the last check is skipped,
			// while a new URL is checked at once.
			if ( !Objects.equals( u, lastHeartbeatUpdateCheckURL ) | System.currentTimeMillis() - lastHeartbeatUpdateCheck > heartbeatUpdateCheckInterval )
			{
				lastHeartbeatUpdateCheck = System.currentTimeMillis();
				lastHeartbeatUpdateCheckURL = u;

				UpdateRestartMode mode = null;
				// The mode string must match a constant exactly; an unknown value is logged and
				// leaves the mode null, so checkForUpdate falls back to the setting.
				String modeStr = (String) message.getProperty( Topics.APPLICATION_CMD_UPDATE_RESTART_MODE );
				if ( modeStr != null )
				{
					try
					{
						mode = UpdateRestartMode.valueOf( modeStr );
					}
					catch ( Exception e )
					{
						log.warn( "Unknown update restart mode '" + modeStr + "' in " + message );
					}
				}

				checkForUpdate( u, mode );
			}
			else
			{
				log.debug( "Skipping update check triggered by heartbeat. Last Check: " + new Date( lastHeartbeatUpdateCheck ) );
			}
		}
		else if ( message.getTopic().equals( Topics.DISCOVERY_EVENT_STARTED ) )
		{
			// A restart has to wait until discovery (and stitcher) is complete
			discoveryRunning = true;
			if ( BackendMode.getCurrent() != BackendMode.PROXY )
			{
				// No stitcher running in proxy mode
				stitcherRunning = true;
			}
		}
		else if ( message.getTopic().equals( Topics.DISCOVERY_EVENT_FINISHED ) )
		{
			// Discovery can finish before the stitcher does; the restart waits for both flags.
			discoveryRunning = false;
		}
		else if ( message.getTopic().equals( Topics.STITCHER_EVENT_ALL_COMPLETE ) )
		{
			stitcherRunning = false;
		}
		else if ( message.getTopic().equals( Topics.STITCHER_EVENT_ABORTED ) )
		{
			stitcherRunning = false;
		}

		// Checked after every topic, so a heartbeat also releases a scheduled restart once both
		// activities are idle; clearing the field makes the job run only once.
		if ( delayedRestartJob != null && !discoveryRunning && !stitcherRunning )
		{
			// Run delayed restart job when discovery is done
			jobManager.execute( delayedRestartJob, JobGroup.OTHER );
			delayedRestartJob = null;
		}
	}

	public String getUpdateBlockedReason()
	{
		return updateBlockedReason;
	}

	@SuppressWarnings( "incomplete-switch" )
	public void checkRestart()
	{
		// First check for any pending update
		UpdateInfo pendingUpdate = hasUpdate();
		if ( pendingUpdate == null )
		{
			return;
		}
		// Have a pending update, verify required Java is installed before continuing
		if ( !isJavaInstalled( pendingUpdate.getRequiredJavaVersion() ) )
		{
			return;
		}

		// Use update restart mode specified in update package, or the manually specified
		UpdateRestartMode mode = pendingUpdate.getRestartMode();
		if ( mode == null )
		{
			mode = getRestartMode();
		}

		// Modes without a case here, such as manual, never restart from this method.
		switch ( mode )
		{
		case direct:
			restart( mode );
			break;

		case night:
			// Night mode restarts only if a check falls inside the night window; repeated
			// heartbeats give it further chances.
			if ( UpdateUtil.isNight() )
			{
				restart( mode );
			}
			else
			{
				log.debug( "Waiting for night to restart for pending update: " + pendingUpdate );
			}
			break;
		}
	}

	protected void activate( BundleContext context )
	{
		// Subscribes to the six topics that handleMessage tells apart.
		Messaging.addMessageHandler( context, this, new Topic[] { Topics.APPLICATION_EVENT_HEARTBEAT, Topics.APPLICATION_CMD_UPDATE,
				Topics.DISCOVERY_EVENT_STARTED, Topics.DISCOVERY_EVENT_FINISHED, Topics.STITCHER_EVENT_ALL_COMPLETE, Topics.STITCHER_EVENT_ABORTED } );
	}

	protected void bind( NotificationService service )
	{
		this.notificationService = service;
	}

	protected void unbind( NotificationService service )
	{
		this.notificationService = null;
	}

	protected void bind( Customer customer )
	{
		this.customer = customer;
	}

	protected void bind( Location location )
	{
		// Update storage lives in the location's folder, and the lock from settings is synced into
		// it right away.
		updateStorage = new UpdateStorage( LocalResolver.reverseResolvePath( location.getFolder() ) );
		updateVersionLock();
	}

	protected void bind( BackendJobManager jobManager )
	{
		this.jobManager = jobManager;
	}

	protected void bind( HttpRequestService service )
	{
		httpRequestService = service;
	}

	protected void unbind( HttpRequestService service )
	{
		httpRequestService = null;
	}

	/**
	 * All public check methods end here, and only one download job runs at a time.
	 */
	private Future<UpdateInfo> checkForUpdate( final UpdateSource source, final UpdateRestartMode restartMode )
	{
		log.debugp( "" ).p( "source", source ).p( "restartMode", restartMode ).log();

		if ( source == null )
		{
			throw new IllegalArgumentException( "updateSource can not be null" );
		}
		if ( restartMode == null )
		{
			throw new IllegalArgumentException( "restartMode can not be null" );
		}

		// A job that is still running is shared with the new caller, even if that caller asked for
		// a different source or mode.
		if ( downloadUpdateFuture != null )
		{
			if ( !downloadUpdateFuture.isDone() )
			{
				return downloadUpdateFuture;
			}

			log.warn( "Update checker job is done but reference not cleared. Clearing reference and starting new job." );
			downloadUpdateFuture = null;
		}

		// Current version must be known to download updates
		ProductVersion cur = UpdateUtil.getCurrentVersion();
		if ( cur == null )
		{
			log.debug( "Skipping download of update since we don't know current revision (" + ProductInfo.getBuild() + ")" );
			return null;
		}

		if ( updateStorage == null )
		{
			log.warn( "Skipped checking for update due to missing update storage" );
			return null;
		}
		if ( httpRequestService == null )
		{
			log.warn( "Skipped checking for update due to missing http service" );
			return null;
		}

		// Captured before the job runs, so the post-run can tell a new or better update from the
		// one already known.
		final UpdateInfo existingUpdate = hasUpdate();

		// Determine current boot Java for the download job
		JavaInstallation bootJava = null;
		try
		{
			bootJava = getBootJava();
		}
		catch ( Exception e )
		{
			// A failing boot Java query is only reported; the job is still created with a null
			// boot Java.
			log.warn( "Failed to query for boot Java: " + e );
			BackendEvent.warn( BackendEventModule.update, "getBootJavaFailed", "reason", "Failed to query for boot Java: " + e );
		}
		final DownloadUpdateJob job = new DownloadUpdateJob( bootJava, cur, source, updateStorage, restartMode, httpRequestService );

		downloadUpdateFuture = jobManager.execute( job, JobGroup.OTHER, new PostRunnable<UpdateInfo>()
		{
			@Override
			public void postRun( BackendJob<UpdateInfo> job, Future<UpdateInfo> future )
			{
				// Cleared first, so a later check can submit a new job whatever the outcome below.
				downloadUpdateFuture = null;
				try
				{
					UpdateInfo info = future.get();
					// Any job that completes, with or without an update, clears the earlier
					// blocked reason.
					updateBlockedReason = null;
					if ( info != null )
					{
						pendingUpdate = info;

						// Compares revisions: an existing 100 and a downloaded 105 post the event
						// and notification, while downloading 100 again only retries the restart.
						if ( existingUpdate == null || existingUpdate.getRevision() < info.getRevision() )
						{
							// Only post event when it is a new or better update
							BackendEvent.info( BackendEventModule.update, "updateDownloaded", "updateSource", source.toString(), "availableUpdate", info.toString() );
							notifyAboutPendingUpdate();
						}

						// Tries the restart right away; checkRestart also starts any Java install
						// the update needs.
						checkRestart();
					}
				}
				catch ( ExecutionException e )
				{
					// Failures thrown by the job are reported through their cause; other failures,
					// such as an interrupted wait, are reported as they are.
					updateBlockedReason = "downloadUpdateFailed: " + e.getCause().toString();
					BackendEvent.warn( BackendEventModule.update, "downloadUpdateFailed", "updateSource", source.toString(), "reason", e.getCause().toString() );
				}
				catch ( Exception e )
				{
					updateBlockedReason = "downloadUpdateFailed: " + e.toString();
					BackendEvent.warn( BackendEventModule.update, "downloadUpdateFailed", "updateSource", source.toString(), "reason", e.toString() );
				}
			}
		} );

		return downloadUpdateFuture;
	}

	private void notifyAboutPendingUpdate()
	{
		// Admins are told to start the update themselves only in manual restart mode, where
		// checkRestart never restarts.
		if ( notificationService != null && getRestartMode() == UpdateRestartMode.manual )
		{
			notificationService.notify(
					// @formatter:off
					new Notification(
							NotificationTopics.updaterNewVersion,
							NotificationLevel.INFO,
							"A new version of vScope is available. Click here to update.",
							null,
							NotificationActionReroute.aboutAndUpgrade,
							NotificationOriginCore.productUpdater,
							Arrays.asList(
									new NotificationTargetGroup( DefaultGroupIDs.GROUP_ADMINS.getId() )
							)
					)
					// @formatter:on
			);
		}
	}

	/**
	 * Make sure the required java is installed and used as boot Java. If not installed, this method will try to
	 * {@link #installJava(JavaIdentifier)}.
	 *
	 * @return True if the required Java is installed, false if {@link #installJava(JavaIdentifier)} is running/was started to
	 *         fix this.
	 */
	private boolean isJavaInstalled( SemVersion requiredSemVersion )
	{
		if ( requiredSemVersion == null )
		{
			// No required java version. Assume present java is what we need
			return true;
		}

		// Updating Java is disabled
		if ( !ProgramSettings.instance().get( ProgramSettings.UPDATE_JAVA ) )
		{
			log.debug( "Skipped downloading required Java, functionality disabled" );
			// Returns true so the update goes ahead with whatever Java is present.
			return true;
		}

		JavaInstallation inst = getInstalledJava( requiredSemVersion );
		if ( inst == null )
		{
			// Not installed, start installing that version unless a Java job is running
			if ( javaJobsRunning.get() == 0 )
			{
				// The counter keeps a second install or verification from starting while the chain
				// runs; heartbeats keep calling this method until the chain ends.
				installJava( new JavaIdentifier( JAVA_TYPE, UpdateUtil.getCurrentArch(), requiredSemVersion ) );
			}

			// Java is not present
			return false;
		}

		// Check verify metadata
		VerifyResult vr = inst.getVerifyResult();
		if ( vr == null )
		{
			// Unknown verify state, verify java unless a Java job is running
			if ( javaJobsRunning.get() == 0 )
			{
				verifyInstalledJava( inst );
			}

			// Java is not present
			return false;
		}

		// A recorded failed result blocks the update; verifyInstalledJava also tries to remove
		// such an installation, after which the next call starts a fresh install.
		if ( vr != VerifyResult.OK )
		{
			// Not valid Java version, will not do anything
			return false;
		}

		// Only a verified installation is made boot Java, so the restart comes up on it.
		if ( !updateBootJava( inst ) )
		{
			// There was a problem updating boot java, update is marked as blocked
			return false;
		}

		// OK, have Java
		return true;
	}

	private void installJava( JavaIdentifier java )
	{
		JavaPackage pkg = updateStorage.getJavaPackage( java );
		// The download is skipped when storage already holds the package.
		if ( pkg == null )
		{
			DownloadJavaJob dlJavaJob = new DownloadJavaJob( httpRequestService, updateStorage, java );
			// The post-run unpacks the package; because it runs inside the wrapper of
			// executeJavaJob, the counter stays raised until the unpack job has been counted.
			executeJavaJob( dlJavaJob, new PostRunnable<JavaPackage>()
			{
				@Override
				public void postRun( BackendJob<JavaPackage> job, Future<JavaPackage> future )
				{
					JavaPackage javaPkg;
					try
					{
						javaPkg = future.get();
					}
					catch ( InterruptedException e )
					{
						// Interrupted
						return;
					}
					catch ( ExecutionException e )
					{
						// A download failure records the reason and ends the chain; the next
						// checkRestart with the counter at 0 starts over.
						updateBlockedReason = "downloadJavaFailed: " + e.getCause();
						log.warn( "Failed to download Java " + java, e.getCause() );
						BackendEvent.warn( BackendEventModule.update, "downloadJavaFailed", "javaVersion", java.toString(), "reason", e.getCause().toString() );
						return;
					}

					unpackJava( javaPkg );
				}
			} );
		}
		else
		{
			unpackJava( pkg );
		}
	}

	private <T> void executeJavaJob( BackendJob<T> job, final PostRunnable<T> postRun )
	{
		// The counter rises before the job is submitted and falls only after the caller's
		// post-run, even when that post-run throws.
		javaJobsRunning.incrementAndGet();
		jobManager.execute( job, JobGroup.OTHER, new PostRunnable<T>()
		{
			@Override
			public void postRun( BackendJob<T> j, Future<T> future )
			{
				try
				{
					postRun.postRun( j, future );
				}
				finally
				{
					javaJobsRunning.decrementAndGet();
				}
			}
		} );
	}

	private void unpackJava( final JavaPackage javaPkg )
	{
		UnpackJavaJob unpackJob;
		try
		{
			// Preparing the unpack job can fail before any job is queued; the chain then ends with
			// only a warning and no blocked reason.
			unpackJob = new UnpackJavaJob( javaPkg, productDir );
		}
		catch ( IOException e )
		{
			log.warn( "Failed to prepare for unpacking Java: " + javaPkg, e );
			return;
		}
		executeJavaJob( unpackJob, new PostRunnable<JavaInstallation>()
		{
			@Override
			public void postRun( BackendJob<JavaInstallation> job, Future<JavaInstallation> future )
			{
				JavaInstallation installed;
				try
				{
					installed = future.get();
				}
				catch ( InterruptedException e )
				{
					// Interrupted
					return;
				}
				catch ( ExecutionException e )
				{
					updateBlockedReason = "unpackJavaFailed: " + e.getCause();
					log.warn( "Failed to unpack Java: " + javaPkg, e.getCause() );
					BackendEvent.warn( BackendEventModule.update, "unpackJavaFailed", "javaPackage", javaPkg.file().getFileName().toString(), "reason", e.getCause().toString() );
					return;
				}

				// An unpacked installation is always verified before isJavaInstalled will accept
				// it.
				verifyInstalledJava( installed );
			}
		} );
	}

	private void verifyInstalledJava( final JavaInstallation instJava )
	{
		VerifyJavaJob vj = new VerifyJavaJob( instJava );
		executeJavaJob( vj, new PostRunnable<VerifyResult>()
		{
			@Override
			public void postRun( BackendJob<VerifyResult> job, Future<VerifyResult> future )
			{
				VerifyResult vr = null;
				try
				{
					vr = future.get();
				}
				catch ( InterruptedException e )
				{
					// Interrupted
					return;
				}
				catch ( ExecutionException e )
				{
					// A failing verify job is recorded on the installation as OTHER, so the result
					// is kept, and is then handled below like any other failed verification.
					vr = VerifyResult.OTHER;
					updateBlockedReason = "javaVerificationFailed: " + vr + ": " + e.getCause();
					try
					{
						instJava.setVerifyResult( vr, e.getCause() + "" );
					}
					catch ( IOException e1 )
					{
						log.error( "Failed to write verification result: " + instJava.directory(), e1 );
					}
				}

				// A job that returns no result ends here without changes.
				if ( vr == null )
				{
					return;
				}

				if ( vr == VerifyResult.OK )
				{
					log.debug( "Java verification: " + vr );

					// Delete java package from disk
					JavaPackage javaPkg = updateStorage.getJavaPackage( instJava.identifier() );
					if ( javaPkg != null )
					{
						try
						{
							updateStorage.removeJava( javaPkg );
						}
						catch ( IOException e )
						{
							log.warn( "Failed to remove downloaded Java package after install: " + javaPkg.file(), e );
						}
					}

					// Try to continue update process
					checkRestart();
					return;
				}

				// Any other result blocks the update with the stored verify error, and the
				// installation is removed, so a later check installs it again.
				String error = instJava.getVerifyError();
				log.warn( "Java verification: " + vr + ": " + error );
				updateBlockedReason = "javaVerificationFailed: " + vr + ": " + error;

				// Remove bad Java installation
				try
				{
					productDir.removeJava( instJava );
				}
				catch ( IOException e )
				{
					log.warn( "Failed to remove installed Java: " + instJava, e );
				}

				BackendEvent.warn( BackendEventModule.update, "javaVerificationFailed", "verifyResult", vr.toString(), "reason", error );
			}
		} );
	}

	/**
	 * Make sure the given Java installation is used as boot Java.
	 *
	 * @return True if the boot Java matches the given installation. False if an error occurred.
	 */
	private boolean updateBootJava( JavaInstallation inst )
	{
		// Make sure installed java is in use
		JavaInstallation bootInst;
		try
		{
			// Failing to read the boot Java blocks the update.
			bootInst = getBootJava();
		}
		catch ( Exception e )
		{
			updateBlockedReason = "getBootJavaFailed: " + e.toString();
			log.warn( "Failed to query for boot Java: " + e );
			BackendEvent.warn( BackendEventModule.update, "getBootJavaFailed", "reason", "Failed to query for boot Java: " + e );
			return false;
		}

		// The boot Java is set only when it differs, so an installation that already matches
		// returns true without writes.
		if ( bootInst == null || !bootInst.equals( inst ) )
		{
			try
			{
				setBootJava( inst );
			}
			catch ( BootJavaManagerException e )
			{
				updateBlockedReason = "setBootJavaFailed: " + e.toString();
				log.warn( "Failed to update boot Java to: " + inst, e );
				BackendEvent.warn( BackendEventModule.update, "setBootJavaFailed", "javaInstallation", inst.directory().toString(), "reason", e.getMessage() );
				return false;
			}

			log.debug( "Updated boot Java to: " + inst );
			if ( SystemState.isLaunchedByEclipse() )
			{
				// Faked boot java
				return true;
			}

			// Verify boot java was updated
			try
			{
				// Reads the boot Java back to confirm the manager stored the new choice; a
				// mismatch blocks the update and names both installations.
				bootInst = getBootJava();
				if ( bootInst == null || !bootInst.equals( inst ) )
				{
					updateBlockedReason = "verifyBootJavaFailed: expected:" + inst + " found: " + bootInst + " " + getBootJavaLocation();
					log.warn( "Supposedly updated boot Java " + bootInst + " " + getBootJavaLocation() + " not matching expected " + inst );
					BackendEvent.warn( BackendEventModule.update, "verifyBootJavaFailed", "javaInstallation", inst.directory().toString(), "bootJava", bootInst + "" );
					return false;
				}
			}
			catch ( BootJavaManagerException e )
			{
				// A failing read-back returns false without setting a blocked reason.
				log.warn( "Failed query for updated boot Java", e );
				return false;
			}
		}

		return true;
	}

	private void restart( UpdateRestartMode restartMode )
	{
		// Max 3 update tries
		if ( updateStorage.getTry() >= 3 )
		{
			log.warn( "Have hit max update tries (3), will not restart" );
			return;
		}

		if ( delayedRestartJob != null )
		{
			// Restart already scheduled, will not trigger again (we might be waiting for discovery to complete)
			log.debug( "Restart already scheduled, will not trigger again (we might be waiting for discovery to complete)" );
			return;
		}

		if ( discoveryRunning || stitcherRunning )
		{
			// Schedule restart
			delayedRestartJob = new DelayedRestartJob();
			log.debug( "Scheduled restart after discovery/stitcher is done (mode: " + restartMode + ") " + delayedRestartJob );
			return;
		}

		log.debug( "Initiating restart (mode: " + restartMode + ")" );
		// Posts the restart command on the messaging topic with the mode in its reason.
		Messaging.post( Topics.APPLICATION_CMD_RESTART, Topics.APPLICATION_CMD_RESTART_REASON, "Apply update: " + restartMode );
	}

	/**
	 * Waits a further five minutes once discovery and stitcher are done, then posts the restart
	 * command; handleMessage drops its reference after submitting it.
	 */
	private class DelayedRestartJob extends BackendJob<Object>
	{
		/**
		 * Lets call refuse a second run of the same job.
		 */
		boolean finished = false;

		public DelayedRestartJob()
		{
			super( "Delayed restart after discovery is done" );
		}

		@Override
		public Object call() throws Exception
		{
			if ( finished )
			{
				throw new IllegalStateException( "Already run" );
			}

			setProgressAndInfo( 10, "Discovery finished, waiting another 5min." );
			// Sleeps 5 * 60 * 1000 = 300000 ms, which is five minutes, on the job's thread.
			Thread.sleep( 5 * 60 * 1000 );
			setProgressAndInfo( 99, "Done waiting, triggering restart" );

			Messaging.post( Topics.APPLICATION_CMD_RESTART, Topics.APPLICATION_CMD_RESTART_REASON, "Delayed apply update after discovery finished" );
			// Set only after the restart is posted, so an interrupted sleep leaves the flag unset.
			finished = true;

			return null;
		}
	}
}
