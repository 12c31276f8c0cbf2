/*
 * Static helpers of three kinds: reading and writing whole files or URLs as strings, small string,
 * URL and collection checks, and Swing/AWT window and image tweaks. The methods share no state
 * except one Random used for random strings. Reads go through getStringFromBufferedReader, which
 * closes the reader it is given.
 */
package org.dorrorix.datatools.etl.utils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JFrame;

public class BasicUtils {

	/**
	 * Shared by both getRandomString overloads; unseeded, so results differ between runs.
	 */
	private static final Random RAND = new Random();

	/**
	 * This reads the file contents.
	 * 
	 * @param fn
	 *            The file to get the string content of.
	 * @return The file as a String.
	 */
	public static String getFileAsString(String fn) throws IOException,
			FileNotFoundException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(fn)));
		return BasicUtils.getStringFromBufferedReader(reader);
	}

	public static String getURLAsString(URL theURL) throws IOException {
		if (theURL == null) {
			return null;
		}
		// Uses the platform default charset to decode the stream, as getFileAsString does for
		// files.
		BufferedReader reader = new BufferedReader(new InputStreamReader(theURL
				.openStream()));
		return BasicUtils.getStringFromBufferedReader(reader);
	}

	/**
	 * Only spaces are escaped, as %20. If the rebuilt string is not a valid URL, the exception is
	 * swallowed and the original URL object is returned unchanged.
	 */
	public static URL encode(URL theURL) {
		try {
			String aURLString = theURL.toExternalForm();
			aURLString = aURLString.replaceAll(" ", "%20");
			theURL = new URL(aURLString);
		} catch (Exception ex) {
		}
		return theURL;
	}

	/**
	 * Each line gets a "\n" appended, including the last, so "a\r\nb" comes back as "a\nb\n". The
	 * reader is closed here, so callers must not use it afterwards.
	 */
	public static String getStringFromBufferedReader(BufferedReader aReader)
			throws IOException {
		StringBuffer theFile = new StringBuffer();

		String line = aReader.readLine();
		while (line != null) {
			theFile.append(line + "\n");
			line = aReader.readLine();
		}
		aReader.close();
		return theFile.toString();
	}

	/**
	 * This saves the specified string to file.
	 * 
	 * @param toSave
	 *            The string to save to file.
	 * @param fn
	 *            The file to put the string in.
	 */
	public static void saveStringToFile(String toSave, String fn)
			throws IOException, FileNotFoundException {
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(fn)));
		// Returning delimiters as tokens lets each "\n" become writer.newLine(), the platform
		// separator. So "a\n\nb" is written as a, newline, newline, b, and empty lines survive.
		StringTokenizer st = new StringTokenizer(toSave, "\n", true);
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (s.equals("\n")) {
				writer.newLine();
			} else {
				writer.write(s);
			}
		}
		writer.flush();
		writer.close();
	}

	public static String getRandomString() {
		return BasicUtils.getRandomString(15);
	}

	/**
	 * Length is 1 to numChars-1, for example 1..14 for the default of 15. numChars must be at
	 * least 2, because nextInt(1) only ever returns 0 and the retry loop depends on a non-zero
	 * draw.
	 */
	public static String getRandomString(int numChars) {
		int chars = RAND.nextInt(numChars);
		while (chars == 0) {
			chars = RAND.nextInt(numChars);
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < chars; i++) {
			// 97 + 0..25 gives only lowercase 'a' through 'z'.
			int index = 97 + RAND.nextInt(26);
			char c = (char) index;
			sb.append(c);
		}
		return sb.toString();
	}

	public static boolean isValidURL(String s) {
		try {
			new URL(s);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Needs both a parseable URL and the exact lowercase prefix "file:"; "FILE:/x" returns false.
	 */
	public static boolean isFileURL(String s) {
		if (BasicUtils.isValidURL(s) && s.startsWith("file:")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isInArray(int elem, int[] array) {
		if (array == null) {
			return false;
		}
		for (int i = 0; i < array.length; i++) {
			if (array[i] == elem) {
				return true;
			}
		}
		return false;
	}

	public static String convertStringToUnicodeString(String s)
			throws Exception {
		StringBuffer convert = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if ((byte) ch >= 0 && ch <= 255) {
				convert.append(ch);
			} else if (ch > 255 || ch < 0) {
				throw new Exception("Invalid Character: " + ch);
			} else {
				String val = "\\u";
				int intVal = (int) ch;
				int bit4 = (int) (intVal / Math.pow(16, 3));
				intVal -= bit4 * Math.pow(16, 3);
				int bit3 = (int) (intVal / Math.pow(16, 2));
				intVal -= bit3 * Math.pow(16, 2);
				int bit2 = (int) (intVal / Math.pow(16, 1));
				intVal -= bit2 * Math.pow(16, 1);
				int bit1 = (int) (intVal / Math.pow(16, 0));
				intVal -= bit1 * Math.pow(16, 0);

				if (intVal != 0) {
					System.err.println("Oops, no character to conver to...");
				}

				convert
						.append(val
								+ Character.toUpperCase(Integer.toHexString(
										bit4).charAt(0))
								+ Character.toUpperCase(Integer.toHexString(
										bit3).charAt(0))
								+ Character.toUpperCase(Integer.toHexString(
										bit2).charAt(0))
								+ Character.toUpperCase(Integer.toHexString(
										bit1).charAt(0)));
			}
		}
		return convert.toString();
	}

	public static String hexEntityStringConvert(String theString) {
		int index = theString.indexOf("&#x");
		while (index != -1) {
			// Expects exactly four hex digits after "&#x". A shorter tail throws
			// StringIndexOutOfBoundsException, and non-hex throws NumberFormatException.
			// "&#x00E9;" and "&#x00E9" both become 'é' everywhere in the string.
			String value = theString.substring(index + 3, index + 7);
			char newChar = (char) Integer.valueOf(value, 16).intValue();
			String charString = String.valueOf(newChar);
			// The form with the semicolon is replaced first, so the ";" is consumed. If the bare
			// form went first, a stray ";" would be left after the character.
			theString = theString.replaceAll("&#x" + value + ";", charString);
			theString = theString.replaceAll("&#x" + value, charString);
			// Searching from index+1 continues past the spot just replaced, since that spot now
			// holds one character instead of the entity.
			index = theString.indexOf("&#x", index + 1);
		}
		return theString;
	}

	/**
	 * Brings the frame to the front: restores it if iconified, otherwise
	 * briefly moves it off screen and iconifies and restores it.
	 */
	public static void toFrontHack(JFrame theParent, JFrame theFrame) {
		if (theFrame.getState() == Frame.ICONIFIED) {
			theFrame.setState(Frame.NORMAL);
		} else {
			Point origPos = theFrame.getLocation();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Moves the frame past the bottom-right screen corner by the parent's size, so the
			// iconify and restore below happen off screen before the old position is put back.
			theFrame.setLocation(screenSize.width + theParent.getWidth(),
					screenSize.height + theParent.getHeight());
			theFrame.setState(Frame.ICONIFIED);
			theFrame.setState(Frame.NORMAL);
			theFrame.setLocation(origPos);
		}
		theParent.repaint();
		theFrame.repaint();
	}

	/**
	 * With a parent, the frame is centred on the parent. Without one, it is centred on the screen.
	 * For a 1920x1080 screen and a 400x300 frame: x = 960-200 = 760, y = 540-150 = 390.
	 */
	public static void centerFrame(Window theParent, Window theFrame) {
		if (theParent != null) {
			Dimension aSize = theFrame.getSize();
			int x = ((theParent.getX() + (theParent.getWidth() / 2)) - (aSize.width / 2));
			int y = ((theParent.getY() + (theParent.getHeight() / 2)) - (aSize.height / 2));
			theFrame.setLocation(x, y);
		} else {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension size = theFrame.getSize();
			screenSize.height = screenSize.height / 2;
			screenSize.width = screenSize.width / 2;
			size.height = size.height / 2;
			size.width = size.width / 2;

			int y = screenSize.height - size.height;
			int x = screenSize.width - size.width;
			theFrame.setLocation(x, y);
		}
	}

	/**
	 * An empty toSearch returns false without iterating. Otherwise each element of theList is
	 * probed with toSearch.contains, and the method returns on the first hit.
	 */
	public static boolean containsAny(Set theList, Set toSearch) {
		if (toSearch.isEmpty()) {
			return false;
		} else {
			Iterator iter = theList.iterator();
			while (iter.hasNext()) {
				Object obj = iter.next();
				if (toSearch.contains(obj)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * LinkedHashSet keeps first-seen order and silently drops repeated elements from the iterator.
	 */
	public static Set collectElements(Iterator theIter) {
		LinkedHashSet aSet = new LinkedHashSet();
		while (theIter.hasNext()) {
			aSet.add(theIter.next());
		}
		return aSet;
	}

	/**
	 * Returns a translucent version of the specified image.
	 * 
	 * @param img
	 *            the image to convert
	 * @return a translucent version of the image
	 */
	public static Image getTranslucentVersionOf(Image img) {
		// get the dimensions of the image
		int w = img.getWidth(null);
		int h = img.getHeight(null);

		// Create a set of pixels
		int[] pix = new int[w * h];

		// ask the graphics system to fill the pixel array
		PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, pix, 0, w);

		// get the pixels now dumped into our pixel array
		try {
			// If grabbing fails or is interrupted, the original image is returned, not a
			// translucent copy.
			pg.grabPixels();
		} catch (Exception e) {
			return img;
		}

		// alpha value already in the top byte
		int alpha = 0x99000000;
		// translucent pixel.
		for (int i = pix.length - 1; i >= 0; i--)
			pix[i] = alpha | (pix[i] & 0x00FFFFFF);
		// set image properties as per the pixel alpha=translucency depth
		MemoryImageSource mis = new MemoryImageSource(w, h, pix, 0, w);
		return Toolkit.getDefaultToolkit().createImage(mis);
	}

	/**
	 * Literal replacement of every occurrence, with no regex. Moving index past the inserted text
	 * keeps a newchar that contains oldchar from being matched again. For example, replace("a.b",
	 * ".", "..") gives "a..b".
	 */
	public static String replace(String host, String oldchar, String newchar) {
        int index = 0;
        while(host.indexOf(oldchar,index)!= -1) {
            index = host.indexOf(oldchar,index);
            host = host.substring(0,index)+newchar+host.substring(index +
                oldchar.length(),host.length());
            index += newchar.length();
            }
        return host;
    }
}
