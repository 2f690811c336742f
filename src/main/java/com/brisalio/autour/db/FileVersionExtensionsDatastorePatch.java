/*
 * Datastore patch that moves each stored file from the older path, whose extension starts at the
 * first dot in the name, to the path FileVersion.get_path gives. It always reports success.
 */
package com.brisalio.autour.db;

import com.brisalio.util.Platform;

import java.io.File;
import java.util.Collection;

public class FileVersionExtensionsDatastorePatch implements DatastorePatch {
	public boolean apply() {
		Collection<FileVersion> files = Datastore.get_files(-1);
		for (FileVersion file : files) {
			File file_old = Platform.getFile(get_path_old(file));
			File file_new = Platform.getFile(file.get_path());
			// Renames only when the paths differ, the old file exists and the new one does not, so
			// rerunning never overwrites.
			if (!file_new.equals(file_old) && file_old.exists() && !file_new.exists()) {
				file_old.renameTo(file_new);
			}
		}
		return true;
	}
	
	public String get_path_old(FileVersion file_version) {
		String extension = "";
		// E.g. name "a.b.mp3" gives ".b.mp3", cut from the first dot.
		int pos = file_version.name.indexOf(".");
		if (pos > -1) {
			extension = file_version.name.substring(pos);
		}
		return "files/" + file_version.uid + "_" + file_version.version_id + extension;
	}
}
