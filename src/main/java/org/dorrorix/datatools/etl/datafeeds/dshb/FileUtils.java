package org.dorrorix.datatools.etl.datafeeds.dshb;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.dorrorix.datatools.etl.ETLException;

public class FileUtils {

    private static final Log logger = LogFactory.getLog(FileUtils.class);
    private static final boolean DEBUG = logger.isDebugEnabled();

    /**
     * A file already on disk at pdfFileName is reused without downloading again, so a stale file
     * stays in use until it is deleted.
     */
    public String processPDF(String stringUrl, String pdfFileName) throws PDFInvalidResourceException {
        try {
            File outfile = new File(pdfFileName);

            // if pdf file already exists then no need to download again
            if (!outfile.exists()) {
                // The empty file is created before the download and deleted again if downloadPDF
                // throws, so later calls download it anew.
                outfile.createNewFile();
                try {
                    downloadPDF(stringUrl, outfile);
                } catch (PDFInvalidResourceException e) {
                    outfile.delete();
                    throw e;
                }
            }
            return getPDFcontents(outfile);
        } catch (IOException e) {
            throw new PDFInvalidResourceException("unable to process " + stringUrl, e);
        }
    }

    public  void downloadPDF(String stringUrl, File pdfOutFile) throws PDFInvalidResourceException {

        ReadableByteChannel rbc = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(stringUrl);
            rbc = Channels.newChannel(url.openStream());
            fos = new FileOutputStream(pdfOutFile);
            // At most 1 << 24 bytes (16,777,216, about 16 MB) are copied; anything beyond that is
            // silently truncated.
            fos.getChannel().transferFrom(rbc, 0, 1 << 24);
        } catch (IOException e) {
            throw new PDFInvalidResourceException("could not download PDF file at " + stringUrl, e);
        } finally {
            // Both resources are closed even when the download fails; the output is flushed before
            // it is closed.
            safeClose(rbc, "Readable Byte Channel");
            safeFlush(fos);
            safeClose(fos, "File Output Stream");
        }
    }

    /**
     * processes a PDF file to extract all text
     * @param file
     * @return all extractable text from the PDF file
     * @throws PDFInvalidResourceException if something goes horribly wrong
     */
    public static String getPDFcontents(File file) throws PDFInvalidResourceException {

        String content = null;
        try {
            // validate that we have PDF file to work with
            if (file.getName().toLowerCase().endsWith(".pdf")) {
                PDFTextStripper stripper = new PDFTextStripper("UTF-8");
                PDDocument pdf = PDDocument.load(file);
                try {
                    // Get all the text in the PDF document as a single string value
                    content =  stripper.getText(pdf);
                } finally {
                    // done with PDF for now
                    pdf.close();
                }
            } else {
                logger.error("ERROR: incompatible file type for " + file.getName());
            }

            return content;

        } catch (IOException e) {
            throw new PDFInvalidResourceException("Could not get contents from PDF at " + file.getAbsolutePath(), e);
        }
    }

    // Reads a File into an ArrayList and returns that list.
    public static ArrayList<String> fileToArrayList(String infileName) {

        ArrayList<String> list = new ArrayList<>();

        // openFile throws ETLException when the file is neither on disk nor on the classpath.
        InputStream is = FileUtils.openFile(infileName);
        BufferedReader input = null;

        input = new BufferedReader(new InputStreamReader(is));

        try {
            String line = null;
            while ((line = safeRead(input)) != null) {
                list.add(line);
            }

        } finally {
            safeClose(input, "Input Stream");
        }
        return list;
    }

    // Reads a File into a Set and returns that Set.
    public static Set<String> fileToSet(String infileName) {

        Set<String> set = new HashSet<>();
        InputStream is = FileUtils.openFile(infileName);

        BufferedReader input = new BufferedReader(new InputStreamReader(is));

        try {
            String line = null;
            while ((line = safeRead(input)) != null) {
                set.add(line);
            }
        } finally {
            safeClose(input, "Input Stream");
        }
        return set;
    }

    // Reads a line from a BufferedReader; returns null at end of input or on error.
    public static String safeRead (BufferedReader input) {
        String line = "";
        try {
            if ((line = input.readLine()) == null) {
                return null;
            } else {
                return line;
            }

        } catch (Exception e) {
            if(DEBUG) logger.debug("Input read is complete or has failed.");
            return null;
        }

    }

    //Closes the closeable object
    public static void safeClose(Closeable closable, String errorMsg) {
        try {
            if (closable != null) {
                closable.close();
            }
        } catch(Exception e){
            logger.error(errorMsg + " failed to close.");
        }
    }

    // Flushes the flushable object
    public static void safeFlush(Flushable flushable) {
        try {
            if (flushable != null) {
                flushable.flush();
            }
        } catch(Exception e){
            logger.error("File output stream failed to flush.");
        }
    }

    // Opens a file by path, falling back to the system classpath if no such file exists.
    public static InputStream openFile (String fileName) {

        InputStream is;
        File file = new File(fileName);
        if (!file.isFile()) {
            is = ClassLoader.getSystemResourceAsStream(fileName);
        } else {
            try {
                is = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new ETLException("Could not find file with absolute path: " + fileName);
            }
        }

        if (is == null) {
            throw new ETLException("Could not locate relative file " + fileName + " in classpath.");
        }
        return is;
    }

}
