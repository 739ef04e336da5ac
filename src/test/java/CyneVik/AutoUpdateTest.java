/*
 * Tests the automatic import of modified items and customers. Ticking the setup box makes the
 * adapter write QbAutoUpdate.xml and move the timestamp saved in AutoUpdate.cfg past its reset
 * value. After Reset, a restarted adapter resumes the update, and unticking the box stops it. A
 * failed import leaves both the saved configuration and the in-memory timestamp untouched.
 */
package CyneVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import AccuServerBase.Utility;

import java.io.File;
import java.sql.Timestamp;

import org.junit.Test;

public class AutoUpdateTest extends AdapterTestSupport {

    /**
     * This is the value Reset sets. A saved timestamp that still starts with 1999 means no import
     * has succeeded since the reset.
     */
    static final String RESET_TIME = "1999-12-31 00:00:00.0";

    static String savedTimestamp() {
        return Utility.getElement("timestampModifedFrom", Utility.getXml("AutoUpdate.cfg"));
    }

    @Test
    public void autoUpdateBoxImportsModifiedItemsAndCustomers() throws Exception {
        writeCompanyPath(shopPath);
        startAdapter();
        ApQbConfig setup = openSetup();
        onEdt(() -> setup.autoUpdateCheckBox.doClick());
        // Waits for both the reply file and a saved timestamp that has moved past the reset value,
        // so the asserts below see a finished import.
        waitFor(() -> new File("QbAutoUpdate.xml").exists() && !savedTimestamp().startsWith("1999"));
        String imported = Utility.getXml("QbAutoUpdate.xml");
        assertTrue(imported.contains("<ItemQueryRs ") && imported.contains("<CustomerQueryRs "));
        assertEquals(adapter.timestampModifedFrom, Timestamp.valueOf(savedTimestamp()));
        assertTrue(adapter.messageArea.getText().contains("Auto update of Items/Customers modified from " + RESET_TIME));

        onEdt(() -> setup.resetAutoUpdateButton.doClick());
        assertEquals(Timestamp.valueOf(RESET_TIME), adapter.timestampModifedFrom);
        adapter.stopAutoUpdate();
        adapter.timer.cancel();

        // The reply file is deleted so that the wait after the restart needs a newly written one.
        new File("QbAutoUpdate.xml").delete();
        startAdapter();
        // AutoUpdate.cfg still marks the update active after Reset, so the restarted adapter picks
        // it up from the reset timestamp.
        assertTrue(adapter.autoUpdateActive);
        assertEquals(Timestamp.valueOf(RESET_TIME), adapter.timestampModifedFrom);
        waitFor(() -> new File("QbAutoUpdate.xml").exists() && !savedTimestamp().startsWith("1999"));

        ApQbConfig again = openSetup();
        onEdt(() -> {
            assertTrue(again.autoUpdateCheckBox.isSelected());
            again.autoUpdateCheckBox.doClick();
        });
        assertFalse(Utility.getBooleanElement("autoUpdateActive", Utility.getXml("AutoUpdate.cfg")));
        // A false result from cancel means the task was no longer scheduled to run.
        assertFalse(adapter.autoUpdateTask.cancel());
    }

    @Test
    public void failedUpdateKeepsTimestamp() throws Exception {
        // With no file at this path, BeginSession fails with 0x80040408, so the import errors out.
        writeCompanyPath(shopPath + ".missing");
        String config = "<timestampModifedFrom>2024-05-01 10:00:00.0</timestampModifedFrom>\r\n<autoUpdateActive>true</autoUpdateActive>";
        Utility.writeXml("AutoUpdate.cfg", config);
        startAdapter();
        waitFor(() -> new File("QbAutoUpdate.xml").exists());
        assertTrue(Utility.getXml("QbAutoUpdate.xml").startsWith("<hresult>0x80040408</hresult>"));
        // The file must match exactly, which shows that a failed import neither moves the
        // timestamp nor rewrites the file.
        assertEquals(config, Utility.getXml("AutoUpdate.cfg"));
        assertEquals(Timestamp.valueOf("2024-05-01 10:00:00.0"), adapter.timestampModifedFrom);
    }
}
