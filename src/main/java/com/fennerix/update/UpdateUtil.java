/*
 * Static helpers that work out what is currently running and turn a package into an UpdateInfo.
 * getCurrentVersion and getCurrentArch both let the UPDATE_FAKE_VERSION program setting override
 * the real values, and fall back to the real ones when that setting is empty or cannot be parsed.
 */
package com.fennerix.update;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.osgi.ProductInfo;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.updater.Architecture;
import com.fennerix.updater.JavaVersion;
import com.fennerix.updater.ProductPackage;
import com.fennerix.updater.ProductVersion;
import com.fennerix.updater.SemVersion;

import java.io.IOException;
import java.util.Calendar;

public class UpdateUtil {

	private static final Logger log = LoggerFactory.getLogger(UpdateUtil.class);

    public static ProductVersion getCurrentVersion() {
        // A non-empty fake version wins, and a parse failure is logged before the real version is
        // used. With no build revision the result is null; otherwise spaces are removed from the
        // product name, so "My App" becomes "MyApp".
        String version = ProgramSettings.instance().get(ProgramSettings.UPDATE_FAKE_VERSION);
        if (version != null && !version.isEmpty()) {
            try {
                ProductVersion fakeVersion = new ProductVersion(version);
                log.debug("Faking current product version: " + fakeVersion);
                return fakeVersion;
            } catch (Exception e) {
                log.warn("Invalid fake product version setting: " + version, e);
            }
        }
        if (ProductInfo.getBuildRevision() == null) {
            return null;
        }
        return new ProductVersion(ProductInfo.getName().replaceAll(" ", ""), ProductInfo.getVersion(), ProductInfo.getBuildRevision(), ProductVersion.getCurrentArch());
    }
    
	public static UpdateInfo toUpdateInfo(ProductPackage productPackage, UpdateRestartMode updateMode) {
		// A failure reading the required Java version is logged and leaves it null, so an
		// UpdateInfo is still returned.
		SemVersion requiredJavaVersion = null;
		try {
			requiredJavaVersion = productPackage.getRequiredJavaVersion();
		} catch (IOException e) {
			log.error("Failed to read product property 'requiredJavaVersion' from: " + productPackage, e);
		}
		return new UpdateInfo(  productPackage.version().version(), 
								productPackage.version().revision(),
								productPackage.version().track(),
								requiredJavaVersion, updateMode);
	}
	
	public static Architecture getCurrentArch() {
		String version = ProgramSettings.instance().get(ProgramSettings.UPDATE_FAKE_VERSION);
		if (version != null && !version.isEmpty()) {
			try {
				// Fake the architecture from the fake version setting
				String archStr = new ProductVersion(version).arch();
				// A ".gtk" suffix is dropped so the rest can match an Architecture constant name,
				// e.g. "linux64.gtk" becomes linux64; any failure, including no matching constant,
				// falls back to the running architecture.
				if (archStr.endsWith(".gtk")) {
					archStr = archStr.substring(0, archStr.length() - ".gtk".length());
				}
				Architecture fakeArch = Architecture.valueOf(archStr);
				log.debug("Faking current architecture: " + fakeArch);
				return fakeArch;
			} catch (Exception e) {
				log.warn("Failed faking current architecture from: " + version, e);
			}
		}
		return Architecture.running();
	}
	
	public static SemVersion getCurrentJavaVersion() {
		return JavaVersion.getRuntimeVersion().toSemVersion();
	}
	
	public static boolean isNight() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Uses local time: hours 22, 23 and 0 to 3 give true, and hours 4 to 21 give false.
		return !(hour < 22 && hour >= 4);
	}
	
}
