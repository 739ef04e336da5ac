/*
 * Appends timestamped lines to ApAdapter.log in the working directory, and reports write failures
 * to java.util.logging instead of throwing them.
 */
package ApAdapterLive;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Writes the adapter's log, ApAdapter.log in the working folder.
 */
public class ApAdapterLogger {

    public void log(String logText) {
        String fileName = System.getProperty("user.dir") + "/ApAdapter.log";
        try {
            // Append mode keeps earlier entries and creates the file when it is missing; each
            // entry ends with CRLF.
            Writer output = new BufferedWriter(new FileWriter(fileName, true));
            output.append(new Timestamp(System.currentTimeMillis()) + " " + logText + "\r\n");
            output.close();
        } catch (IOException e) {
            Logger.getLogger(ApAdapterLogger.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
