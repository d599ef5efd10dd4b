/*
 * Exposes update and Java-management operations as console commands, with Felix `@Descriptor`
 * annotations describing each command and parameter. Each command delegates to the
 * `UpdateServiceImpl` set through `bind`, so `bind` must run before the commands are used. Read
 * commands print or return the service's state. Set commands change it and then return the value
 * read back from the service, so the caller sees what actually took effect. The `checkUpdate` and
 * `doUpdate` overloads all go through the private `update` method, which chooses between a URL
 * source, a named track or the configured track.
 */
package com.fennerix.update.impl;

import com.fennerix.logging.LoggerFactory;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.update.BootJavaManagerException;
import com.fennerix.update.UpdateInfo;
import com.fennerix.update.UpdateRestartMode;
import com.fennerix.update.UpdateService;
import com.fennerix.update.UpdateUtil;
import com.fennerix.updater.JavaInstallation;
import com.fennerix.updater.SemVersion;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import org.apache.felix.service.command.Descriptor;

public class UpdateConsoleCommands {

    /**
     * Set only by `bind`, which casts whatever `UpdateService` it receives to this implementation;
     * it stays null until then.
     */
    private UpdateServiceImpl updateService;

    @Descriptor("Read what track to look for updates on")
    public String getUpdateTrack() {
        return updateService.getUpdateTrack();
    }

    @Descriptor("Set what track to look for updates on")
    public String updateTrack(@Descriptor("Update track: release, beta, develop, custom, vscope4release, vscope4develop, none") String track) {
        updateService.setUpdateTrack(track);
        // Returns the track read back from the service rather than the argument, so the output
        // shows what the service accepted.
        return updateService.getUpdateTrack();
    }

    @Descriptor("Read when restart should happen to apply pending update")
    public String getUpdateRestart() {

        // Concatenating with an empty string turns the mode into its text form, and gives "null"
        // if the service reports no mode.
        return updateService.getRestartMode() + "";
    }

    @Descriptor("Set when restart should happen to apply pending update")
    public String updateRestart(@Descriptor("Restart mode: direct, night, manual") String restartModeName) {
        // The name is lowercased before lookup, so "NIGHT" or "Night" both select `night`.
        UpdateRestartMode mode = UpdateRestartMode.valueOf(restartModeName.toLowerCase());
        updateService.setRestartMode(mode);
        return updateService.getRestartMode() + "";
    }

    @Descriptor("Return status about updates")
    public void updateStatus() {
        System.out.println("updateTrack: " + updateService.getUpdateTrack());
        System.out.println("updateRestart: " + updateService.getRestartMode());
        // String concatenation means a null current version prints as "null" instead of failing.
        String version = UpdateUtil.getCurrentVersion() + "";
        // Any value at all for the fake-version setting marks the printed version as faked, for
        // example "3.27.1 (faked)".
        if (ProgramSettings.instance().get(ProgramSettings.UPDATE_FAKE_VERSION) != null) {
            version = version + " (faked)";
        }
        System.out.println("currentVersion: " + version);
        System.out.println("installedJava: " + updateService.listInstalledJava());
        JavaInstallation running = JavaInstallation.getRunning();
        String currentJavaText = running.version() + " (verified: " + running.getVerifiedString() + ") ";
        // A running Java whose version has no installed entry in the service is labelled
        // unmanaged, for example "... (verified: ...) Unmanaged: /opt/jdk".
        if (updateService.getInstalledJava(running.version()) == null) {
            currentJavaText += "Unmanaged: ";
        }
        currentJavaText += running.directory();
        System.out.println("currentJava: " + currentJavaText);

        {
            // Looking up the boot Java can fail; report it and continue with the status
            JavaInstallation bootjava = null;
            try {
                bootjava = updateService.getBootJava();
                if (bootjava != null) {
                    System.out.println("bootJava: " + bootjava.directory().toString());
                } else {
                    // A null boot Java without an exception means none is configured through the
                    // service, so the raw boot location is shown instead.
                    System.out.println("bootJava: Unmanaged: " + updateService.getBootJavaLocation());
                }
            } catch (BootJavaManagerException e) {
                System.out.println("bootJava: Failed to get: " + e.getMessage());
            }
        }

        UpdateInfo updateInfo = updateService.hasUpdate();
        if (updateInfo != null) {
            // The required Java version is appended only when the update declares one.
            if (updateInfo.getRequiredJavaVersion() != null) {
                System.out.println("hasUpdate: " + updateInfo + " (requireJava: " + updateInfo.getRequiredJavaVersion() + ")");
            } else {
                System.out.println("hasUpdate: " + updateInfo);
            }

        }

        {
            Collection<?> updatesJava = updateService.hasJavaUpdates();
            // Java updates are printed only when the result is non-null and non-empty, so no line
            // appears when there is nothing to report.
            if (updatesJava != null && !updatesJava.isEmpty()) {
                System.out.println("hasJavaUpdates: " + updateService.hasJavaUpdates());
            }
        }

        if (updateService.getUpdateBlockedReason() != null) {
            System.out.println("updateBlocked: " + updateService.getUpdateBlockedReason());
        }

    }

    @Descriptor("Set version lock to limit the version that the installation if allowed to upgrade to. This overrides any value set by the installation itself")
    public void versionLock(@Descriptor("SemVersion: major.minor.patch (3.27.1) or null to remove manual version lock") String versionLock) {
        // The literal word "null", in any letter case, is treated like no value and removes the
        // manual lock.
        if (versionLock != null && versionLock.equalsIgnoreCase("null")) {
            versionLock = null;
        }
        try {
            // Only non-blank input is parsed; a blank string also counts as removal, so it skips
            // validation.
            if (versionLock != null && !versionLock.isBlank()) {
                //Validate
                new SemVersion(versionLock);
            }
        } catch (Exception e) {
            // Invalid input is reported on both the console and the log, and the method returns
            // before settings or the service are touched.
            System.out.println("Invalid version lock: " + e.getMessage());
            LoggerFactory.getLogger(getClass()).error("Invalid version lock: " + e.getMessage());
            return;
        }
        if (versionLock != null && !versionLock.isBlank()) {
            // The value is stored trimmed, so " 3.27.1 " is saved as "3.27.1".
            ProgramSettings.instance().set(ProgramSettings.UPDATE_VERSION_LOCK_MANUAL, versionLock.trim());
        } else {
            ProgramSettings.instance().unset(ProgramSettings.UPDATE_VERSION_LOCK_MANUAL);
        }

        // Reached after both setting and unsetting, so the service re-reads the manual lock in
        // either case.
        updateService.updateVersionLock();
    }

    @Descriptor("Go online and check for update of product")
    public void checkUpdate() {
        // Null source means the configured track; no restart mode is passed, unlike `doUpdate`.
        update(null, null);
    }

    @Descriptor("Go online and check for update of product on specific update track (temporary override)")
    public void checkUpdate(@Descriptor("Update track: release, develop, custom, vscope4release, vscope4develop, or [URL]") String updateSource) {
        update(updateSource, null);
    }

    @Descriptor("Check for update of product online, download it and restart/apply")
    public void doUpdate() {
        // Passing `direct` as the restart mode is the only difference from `checkUpdate`.
        update(null, UpdateRestartMode.direct);
    }

    @Descriptor("Check for update of product online, download it and restart/apply. Temporary overriding update track")
    public void doUpdate(@Descriptor("Update source: release, develop, custom, vscope4release, vscope4develop or [URL]") String updateSource) {
        update(updateSource, UpdateRestartMode.direct);
    }

    @Descriptor("Delete downloaded/pending update")
    public void deleteUpdate() {
        // Returns the deleted update's info, or null when nothing was pending.
        UpdateInfo deleted = updateService.deleteUpdate();
        if (deleted != null) {
            System.out.println("Deleted downloaded update: " + deleted);
        } else {
            System.out.println("No downloaded update to delete");
        }
    }

    @Descriptor("Download and install a specific Java version")
    public void installJava(@Descriptor("Java semantic version: like 7.0.1") String version) throws IOException {
        SemVersion sem = new SemVersion(version);
        JavaInstallation exists = updateService.getInstalledJava(sem);
        // An already installed version returns early, so `installJava` is never called for it.
        if (exists != null) {
            System.out.println("Already installed: " + exists + " in " + exists.directory());
            return;
        }
        updateService.installJava(sem);
    }

    @Descriptor("Uninstall a specific managed Java")
    public void uninstallJava(@Descriptor("Java semantic version: like 7.0.1") String version) throws IOException {
        SemVersion sem = new SemVersion(version);
        JavaInstallation exists = updateService.getInstalledJava(sem);
        if (exists == null) {
            // Unlike `installJava`, a missing version is an error here rather than a printed
            // message.
            throw new IllegalArgumentException("Version of Java not installed: " + sem);
        }
        updateService.uninstallJava(exists);
    }

    @Descriptor("Return configured boot Java")
    public String bootJava() {
        try {
            JavaInstallation bootjava = updateService.getBootJava();
            // A null result falls through to the unmanaged report at the end, while an exception
            // returns its message immediately.
            if (bootjava != null) {
                return bootjava.directory().toString();
            }
        } catch (BootJavaManagerException e) {
            return "Failed to get boot java: " + e.getMessage();
        }

        return "Unmanaged: " + updateService.getBootJavaLocation();
    }

    @Descriptor("Set boot Java to use next launch")
    public String bootJava(@Descriptor("Java semantic version: like 7.0.1 or 'auto'") String version) {

        // Null is rejected because there is no default between a version and "auto".
        if (version == null) {
            throw new IllegalArgumentException("Must specify version of Java or 'auto'");
        }

        JavaInstallation javaInstallation;

        // "auto" is matched ignoring case and surrounding spaces, and becomes a null installation
        // passed to `setBootJava`.
        if (version.toLowerCase().trim().equals("auto")) {
            javaInstallation = null;
        } else {

            SemVersion sem = new SemVersion(version);
            javaInstallation = updateService.getInstalledJava(sem);
            if (javaInstallation == null) {
                // Only versions already installed through the service can be chosen as boot Java.
                throw new IllegalArgumentException("Version of Java not installed: " + sem);
            }
        }

        try {
            updateService.setBootJava(javaInstallation);
        } catch (BootJavaManagerException e) {
            return "Failed to update boot java: " + e.getMessage();
        }
        // Returns the same text as the no-argument `bootJava` command, read back after the change.
        return bootJava();
    }

    @Descriptor("Trigger restart check when update is pending")
    public void checkRestart() {
        updateService.checkRestart();
    }

    protected void bind(UpdateService updateService) {
        // A service that is not an `UpdateServiceImpl` makes this cast throw `ClassCastException`.
        this.updateService = (UpdateServiceImpl) updateService;
    }

    private void update(String update, UpdateRestartMode restart) {
        if (update != null) {
            if (update.contains("://")) {
                try {
                    updateService.checkForUpdate(new URL(update), restart);
                } catch (MalformedURLException e) {
                    // A malformed URL is rethrown as `IllegalArgumentException`, with the original
                    // exception kept as the cause.
                    throw new IllegalArgumentException("Not a valid update URL: " + update + " > " + e.getMessage(), e);
                }
            } else {
                updateService.checkForUpdate(update, restart);
            }
        } else {
            // The cast picks the `String` overload, since a bare null argument would be ambiguous
            // between the `String` and `URL` versions of `checkForUpdate`.
            updateService.checkForUpdate((String) null, restart);
        }
    }
}
