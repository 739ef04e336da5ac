/*
 * Writes XML text to a file through the inherited writeFile, passing any IOException on.
 */
package AccuServerBase;

import java.io.IOException;

import CyneVik.HelperUtils;

public class Utility extends HelperUtils {

    public static void writeXml(String filename, String contents) throws IOException {
        writeFile(filename, contents);
    }
}
