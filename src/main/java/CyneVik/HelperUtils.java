/*
 * Static helpers for the configuration screens: they locate templates and images inside
 * CyneVik.jar or under the working directory, read and write UTF-8 files, and pull values out of
 * text by plain string search rather than a real XML parser. Element lookups pair an opening tag
 * with the first matching closing tag anywhere in the string, and template blocks and tokens apply
 * the same idea with braces. Several methods route caught exceptions to handleException, which
 * appends the stack trace to a log file in the working directory and then shows it in a dialog.
 */
package CyneVik;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class HelperUtils {

    /**
     * Builds a jar URL string, not a file path, to a template in the Screens folder of CyneVik.jar
     * in the working directory; a working directory C:\app and name main give
     * jar:file:/C:/app/CyneVik.jar!/Screens/main.tmpl.
     */
    public static String getJarTemplatePath(String tmplName) {
        String result = null;
        try {
            String userDir = System.getProperty("user.dir");
            String jarDir = userDir.replace("\\", "/");
            result = "jar:file:/" + jarDir + "/CyneVik.jar!/Screens/" + tmplName + ".tmpl";
        } catch (Exception ex) {
            HelperUtils.handleException(ex);
        }
        return result;
    }

    /**
     * Plain file path variant: the screens folder under the working directory, with .tmpl appended
     * to the name.
     */
    public static String getTemplatePath(String name) {
        String result = null;
        try {
            result = System.getProperty("user.dir") + "/screens/" + name + ".tmpl";
        } catch (Exception ex) {
            HelperUtils.handleException(ex);
        }
        return result;
    }

    /**
     * Adds a slash before the directory only when it lacks one, so a Unix directory /opt/app gives
     * jar:file:/opt/app/CyneVik.jar!/ followed by the image name; a malformed URL is reported and
     * null returned.
     */
    public static URL getJarImageURL(String imageName) {
        URL result = null;
        try {
            String userDir = System.getProperty("user.dir");
            String jarDir = userDir.replace("\\", "/");
            result = new URL("jar:file:" + (jarDir.startsWith("/") ? "" : "/") + jarDir + "/CyneVik.jar!/" + imageName);
        } catch (Exception ex) {
            HelperUtils.handleException(ex);
        }
        return result;
    }

    /**
     * Expects a full jar: URL such as those built above. Lines are joined with no separator, so
     * line breaks are dropped; on any error it logs and returns whatever was read, or empty if
     * nothing was.
     */
    public static String getJarXml(String filename) {
        String xml = "";
        String line = "";
        try {
            URL url = new URL(filename);
            JarURLConnection jarConnection = (JarURLConnection) url.openConnection();
            InputStream in = jarConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            while (null != (line = br.readLine())) {
                xml = xml + line;
            }
            br.close();
        } catch (Exception ex) {
            Logger.getLogger(HelperUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        return xml;
    }

    /**
     * A missing file gives an empty string; otherwise the whole file is decoded as UTF-8.
     */
    public static String getXml(String filename) {
        String xml = "";
        try {
            File data = new File(filename);
            if (!data.exists()) {
                return "";
            }
            byte[] bytes = HelperUtils.getBytesFromFile(data);
            xml = new String(bytes, "UTF-8");
        } catch (Exception e) {
            HelperUtils.handleException(e);
        }
        return xml;
    }

    /**
     * Replaces any existing file. The writer is closed in finally so the file is released even
     * when writing fails, and the write error still propagates.
     */
    public static void writeFile(String filename, String contents) throws IOException {
        File outFile = new File(filename);
        FileOutputStream fileStream = new FileOutputStream(outFile);
        OutputStreamWriter outStream = new OutputStreamWriter(fileStream, "UTF-8");
        BufferedWriter out = new BufferedWriter(outStream);
        try {
            out.write(contents);
        } finally {
            out.close();
        }
    }

    /**
     * Returns an array of length 1 when the file does not exist. Otherwise it sizes the array from
     * the file length and loops because read may return fewer bytes than asked, stopping at end of
     * stream; a short read throws IOException.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        long length = 1;
        InputStream is = null;
        if (!file.exists()) {
            return new byte[1];
        }
        is = new FileInputStream(file);
        length = file.length();
        byte[] bytes = new byte[(int) length];
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file " + file.getName());
        }
        if (is != null) {
            is.close();
        }
        return bytes;
    }

    /**
     * A missing or empty element gives 0; text that is not an integer makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static int getIntElement(String name, String xml) {
        int result = 0;
        String intText = getElement(name, xml);
        if (intText != null && intText.length() > 0) {
            result = Integer.parseInt(intText);
        }
        return result;
    }

    /**
     * Finds the first <name>, or failing that the first <name followed by a space (a tag with
     * attributes), and returns the text from after that tag's > up to the first </name> in the
     * whole string; name port in <a><port>80</port></a> gives 80. A missing tag, or a closing tag
     * that comes first, gives an empty string, and nested elements of the same name end at the
     * inner closing tag.
     */
    public static String getElement(String name, String xml) {
        String result = "";
        String startTag = "<" + name + ">";
        int startPos = xml.indexOf(startTag);
        if (startPos < 0) {
            startTag = "<" + name + " ";
            startPos = xml.indexOf(startTag);
        }
        if (startPos < 0) {
            return "";
        }
        int startTagEnd = xml.indexOf(">", startPos);
        if (startTagEnd < startPos) {
            return "";
        }
        String endTag = "</" + name + ">";
        int endPos = xml.indexOf(endTag);
        if (endPos > startPos) {
            startPos = startPos + name.length() + 2;
            result = xml.substring(startTagEnd + 1, endPos);
        }
        return result;
    }

    public static boolean getBooleanElement(String name, String xml) {
        return getBooleanElement(name, xml, false);
    }

    /**
     * on in any letter case is true, and an empty or missing element gives defaultValue; anything
     * else goes to Boolean.parseBoolean, so only true in any case is true and text such as yes is
     * false.
     */
    public static boolean getBooleanElement(String name, String xml, boolean defaultValue) {
        String booleanText = getElement(name, xml);
        if (booleanText.equalsIgnoreCase("on")) {
            return true;
        }
        if (booleanText == null || booleanText.length() == 0) {
            return defaultValue;
        }
        return Boolean.parseBoolean(booleanText);
    }

    /**
     * Collects the contents of each block in order, each search starting at the previous closing
     * tag; name i in <i>a</i><i>b</i> gives a and b. The opening search treats the name as a
     * prefix, so <item also matches i. The loop ends when no opening tag, no >, or no closing tag
     * follows.
     */
    public static Vector<String> getElementList(String name, String xml) {
        Vector<String> result = new Vector<String>();
        int blockStart = 0;
        int blockEnd = 0;

        boolean done = false;
        while (!done) {
            blockStart = xml.indexOf("<" + name, blockEnd);
            int startTagEnd = xml.indexOf(">", blockStart);
            blockEnd = xml.indexOf("</" + name + ">", blockStart);
            if (startTagEnd <= blockStart || blockStart < 0 || blockEnd <= blockStart) {
                done = true;
            } else {
                int dataStart = startTagEnd + 1;
                int dataEnd = blockEnd;
                result.add(xml.substring(dataStart, dataEnd));
            }
        }
        return result;
    }

    /**
     * Writes to the log file first, then shows the message followed by one stack frame per line in
     * a modal error dialog; the message and the first frame run together with no separator.
     */
    public static void handleException(Exception e) {
        logScreenException(e);
        StackTraceElement[] traces = e.getStackTrace();
        int len = traces.length;
        String logText = e.getLocalizedMessage();
        for (int i = 0; i < len; i++) {
            logText = logText + traces[i] + "\n";
        }
        JOptionPane.showMessageDialog(null, logText, "Exception", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Once the log is over 64000 bytes it is deleted and recreated, so older entries are lost.
     * Each entry appends the message and the stack frames on CRLF-ended lines plus a blank line;
     * I/O failures go to java.util.logging instead.
     */
    public static void logScreenException(Exception ex) {
        String fileName = System.getProperty("user.dir") + "/ApQbConfigScreen.log";
        Writer output = null;
        try {
            File logFile = new File(fileName);
            if (logFile.exists() && logFile.isFile()) {
                if (logFile.length() > 64000) {
                    logFile.delete();              // Delete log if it gets too big
                    logFile.createNewFile();
                }
            } else {
                logFile.createNewFile();
            }

            String logText = ex.getMessage() + "\r\n";
            StackTraceElement[] traces = ex.getStackTrace();
            for (int i = 0; i < traces.length; i++) {
                logText = logText + traces[i] + "\r\n";
            }

            output = new BufferedWriter(new FileWriter(logFile, true));
            output.append(logText + "\r\n");
            output.close();
        } catch (IOException e) {
            Logger.getLogger(HelperUtils.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Same search as getElement with braces: the content between {name} or {name ...} and the
     * first {/name}, so {row}x{/row} gives x.
     */
    public static String getBlock(String name, String xml) {
        String result = "";
        String startTag = "{" + name + "}";
        int startPos = xml.indexOf(startTag);
        if (startPos < 0) {
            startTag = "{" + name + " ";
            startPos = xml.indexOf(startTag);
        }
        if (startPos < 0) {
            return "";
        }
        int startTagEnd = xml.indexOf("}", startPos);
        if (startTagEnd < startPos) {
            return "";
        }
        String endTag = "{/" + name + "}";
        int endPos = xml.indexOf(endTag);
        if (endPos > startPos) {
            startPos = startPos + name.length() + 2;
            result = xml.substring(startTagEnd + 1, endPos);
        }
        return result;
    }

    /**
     * Replace the named template token in the passed source string with the
     * passed replacement string. The method will recursively call itself if the
     * named token is found more than once in the passed source string. NOTE.
     * Because this is a recursive function, the replacement string for a token
     * cannot contain any occurrence of the token itself, otherwise we will
     * replace it again causing an infinite recursive loop.
     * 
     * @param source the text containing the token
     * @param tag the token name, without braces
     * @param replacement the text to put in place of the token
     * @return the source with every occurrence of the token replaced
     */
    public static String replaceDataTag(String source, String tag, String replacement) {
        StringBuffer result = new StringBuffer();
        String startTag = "{" + tag + "}";
        int start = source.indexOf(startTag);
        int end = start + startTag.length();
        if (start < 0) {
            return source;
        }
        result.append(source.substring(0, start));
        result.append(replacement);
        result.append(source.substring(end));
        String reply = new String(result);
        // Each call replaces one occurrence and recurses on the result until no token is left;
        // source {x}-{x} with replacement 1 gives 1-{x}, then 1-1, and the third call finds no
        // token and returns.
        int secondStart = source.indexOf(startTag);
        if (secondStart >= 0) {
            reply = replaceDataTag(reply, tag, replacement);
        }
        return reply;
    }
}
