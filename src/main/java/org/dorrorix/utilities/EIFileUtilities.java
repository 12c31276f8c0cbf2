package org.dorrorix.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * File helpers. A name is taken as an absolute path, else as a resource of the given class
 * loader, else as a path relative to the working directory.
 */
public class EIFileUtilities {

	private EIFileUtilities() {
	}

	/**
	 * @return the absolute path of the named file; for a classpath directory (such as ".") the path
	 * ends with a separator. A name found nowhere gives its path under the working directory.
	 */
	public static String getAbsoluteFilename(ClassLoader classLoader, String name) {
		File file = new File(name);
		if (file.isAbsolute()) {
			// An absolute name is returned as given, without checking that it exists.
			return name;
		}
		// With a null loader the classpath step is skipped.
		URL url = classLoader != null ? classLoader.getResource(name) : null;
		// Only a file: URL maps to a path; a resource inside a jar falls through to the working
		// directory.
		if (url != null && "file".equals(url.getProtocol())) {
			try {
				// toURI decodes escapes such as %20 in the path; the fallback keeps them encoded.
				return url.toURI().getPath();
			} catch (URISyntaxException e) {
				return url.getPath();
			}
		}
		// A name found nowhere gives a path under the working directory, so a write there creates
		// a new file.
		return file.getAbsolutePath();
	}

	public static InputStream openAbsoluteOrRelativeFile(ClassLoader classLoader, String name) throws EIFileException {
		try {
			File file = new File(name);
			if (file.isAbsolute()) {
				return new FileInputStream(file);
			}
			URL url = classLoader != null ? classLoader.getResource(name) : null;
			if (url != null) {
				// The caller owns the returned stream and must close it.
				return url.openStream();
			}
			// A missing relative file throws FileNotFoundException here, which becomes
			// EIFileException.
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new EIFileException("Unable to open file " + name, e);
		}
	}

	public static String loadTextFile(ClassLoader classLoader, String name) throws EIFileException {
		InputStream in = openAbsoluteOrRelativeFile(classLoader, name);
		try {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new EIFileException("Unable to read file " + name, e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Writes the text (UTF-8) to the named file, replacing its content.
	 * @return true once written
	 */
	public static boolean writeTextFile(ClassLoader classLoader, String name, String text) throws EIFileException {
		// Resolved the way getAbsoluteFilename resolves it, so a name found on the classpath
		// overwrites that file rather than one under the working directory.
		String path = getAbsoluteFilename(classLoader, name);
		try {
			FileUtils.writeStringToFile(new File(path), text, StandardCharsets.UTF_8);
			return true;
		} catch (IOException e) {
			throw new EIFileException("Unable to write file " + path, e);
		}
	}

	/**
	 * Reads a comma-separated file (UTF-8) into rows of cells. A cell may be quoted with '"'
	 * (a doubled quote inside stands for one quote) and then hold commas and line breaks. Rows
	 * keep the number of cells they have.
	 */
	public static List<String[]> readQuotedCsvAsList(String path) throws EIFileException {
		String text;
		try {
			text = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new EIFileException("Unable to read CSV file " + path, e);
		}
		// Drops a leading byte order mark, which would otherwise become part of the first cell.
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		List<String[]> rows = new ArrayList<String[]>();
		List<String> row = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			if (quoted) {
				// Inside quotes, commas and line breaks are kept as cell text.
				if (c != '"') {
					cell.append(c);
				} else if (i + 1 < length && text.charAt(i + 1) == '"') {
					cell.append('"');
					i++;
				} else {
					// A closing quote only ends quoting; later text still joins the same cell, so
					// "ab"c gives abc.
					quoted = false;
				}
			} else if (c == '"') {
				// A quote starts quoting anywhere in a cell, not only at its start.
				quoted = true;
			} else if (c == ',') {
				row.add(cell.toString());
				cell.setLength(0);
			} else if (c == '\n' || c == '\r') {
				// CRLF counts as one row break, and a lone CR or LF also ends a row.
				if (c == '\r' && i + 1 < length && text.charAt(i + 1) == '\n') {
					i++;
				}
				// An empty line gives a row with one empty cell.
				row.add(cell.toString());
				rows.add(row.toArray(new String[row.size()]));
				row.clear();
				cell.setLength(0);
			} else {
				cell.append(c);
			}
		}
		// Keeps a last row that has no final line break; a file ending in a break adds no extra
		// row. An unclosed quote keeps the rest of the file in the last cell.
		if (!row.isEmpty() || cell.length() > 0) {
			row.add(cell.toString());
			rows.add(row.toArray(new String[row.size()]));
		}
		return rows;
	}
}
