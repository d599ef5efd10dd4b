/*
 * Turns a Unix mode number, such as the one stored in a TAR entry, into the matching set of the
 * nine read, write and execute permissions, caching one set per mode value.
 */
package com.fennerix.update.impl;

import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PosixFilePermissionConverter {
	private Map<Integer, Set<PosixFilePermission>> cache = new HashMap<>();

	public Set<PosixFilePermission> convertToPermissionsSet(int mode) {
		Set<PosixFilePermission> perms = cache.get(mode);
		// The cached set is returned to every caller with this mode, so callers must not modify
		// it.
		if (perms != null) return perms;
		
		perms = EnumSet.noneOf(PosixFilePermission.class);

		// Example: mode 0755 gives owner read, write and execute, plus read and execute for group
		// and others; bits above 0777 are ignored.
		if (isSet(mode, 0400)) perms.add(PosixFilePermission.OWNER_READ);
		if (isSet(mode, 0200)) perms.add(PosixFilePermission.OWNER_WRITE);
		if (isSet(mode, 0100)) perms.add(PosixFilePermission.OWNER_EXECUTE);
		if (isSet(mode, 040)) perms.add(PosixFilePermission.GROUP_READ);
		if (isSet(mode, 020)) perms.add(PosixFilePermission.GROUP_WRITE);
		if (isSet(mode, 010)) perms.add(PosixFilePermission.GROUP_EXECUTE);
		if (isSet(mode, 04)) perms.add(PosixFilePermission.OTHERS_READ);
		if (isSet(mode, 02)) perms.add(PosixFilePermission.OTHERS_WRITE);
		if (isSet(mode, 01)) perms.add(PosixFilePermission.OTHERS_EXECUTE);
		
		cache.put(mode, perms);
		
		return perms;
	}
	
	private static boolean isSet(int mode, int flag) {
		if ((mode & flag) == flag) 
			return true;
		return false;
	}
}
