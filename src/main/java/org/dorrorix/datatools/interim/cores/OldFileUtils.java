package org.dorrorix.datatools.interim.cores;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File helpers of the interim batch tools (Cores3 and cmap conversion, Google Sites downloads).
 */
public class OldFileUtils {

	public static void validateDirectory(String path, boolean create) throws IOException {
		validateDirectory(new File(path), create);
	}

	/**
	 * Without create the directory must exist and be readable. With create a missing directory
	 * is made, parents included, and it must be writable.
	 */
	public static void validateDirectory(File dir, boolean create) throws IOException {
		// Only a missing directory is created. An existing plain file passes this step and then
		// fails the isDirectory check below.
		if (create && !dir.exists() && !dir.mkdirs()) {
			throw new IOException("Could not create directory " + dir.getAbsolutePath());
		}
		if (!dir.isDirectory()) {
			throw new IOException(dir.getAbsolutePath() + " does not exist or is not a directory");
		}
		if (!dir.canRead()) {
			throw new IOException(dir.getAbsolutePath() + " cannot be read");
		}
		if (create && !dir.canWrite()) {
			throw new IOException(dir.getAbsolutePath() + " cannot be written");
		}
	}

	/**
	 * Every file below dir, subdirectories included, in name order.
	 */
	public static List<File> getAllFiles(File dir) {
		List<File> files = new ArrayList<File>();
		File[] children = dir.listFiles();
		// listFiles returns null when dir is not a directory or cannot be listed, and the result
		// is then empty.
		if (children == null) {
			return files;
		}
		// Sorting is by path name, one level at a time. A subdirectory's files are placed where
		// the subdirectory itself sorts.
		Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory()) {
				files.addAll(getAllFiles(child));
			} else {
				files.add(child);
			}
		}
		return files;
	}
}
