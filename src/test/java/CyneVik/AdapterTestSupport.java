/*
 * Shared JUnit fixture for the adapter tests. Before each test it deletes the files the adapter
 * reads and writes, and it makes sure an empty Shop.qbw exists to act as the company file. After
 * each test it cancels the adapter's timer and disposes every open window. Subclasses build the
 * adapter and its setup dialog on the event thread through startAdapter and openSetup, then poll
 * for results with waitFor.
 */
package CyneVik;

import static org.junit.Assert.fail;

import AccuServerBase.Utility;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

/*
 * Runs the adapter in the tests' working folder, target/work, as the program starts it.
 */
public abstract class AdapterTestSupport {
    /**
     * These are relative names, so they resolve in the working folder. Deleting them before each
     * test keeps one test's saved configuration, timestamp, command or reply from leaking into the
     * next.
     */
    static final String[] WORK_FILES = {"QbConfiguration.xml", "AutoUpdate.cfg", "QbCommand.xml", "QbReply.xml",
            "QbAutoUpdate.xml", "QBSales.xml"};
    CyneVik_2 adapter;
    String shopPath;

    @Before
    public void cleanWorkingFolder() throws Exception {
        for (String name : WORK_FILES)
            new File(name).delete();
        File shop = new File("Shop.qbw");
        // createNewFile leaves an existing file alone, so the file only has to exist. BeginSession
        // in Dispatch checks only that the path names a file.
        shop.createNewFile();
        shopPath = shop.getAbsolutePath();
    }

    @After
    public void stopAdapter() throws Exception {
        // The adapter is null when a test never started one.
        if (adapter != null)
            adapter.timer.cancel();
        onEdt(() -> {
            for (Window window : Window.getWindows())
                window.dispose();
        });
    }

    void writeCompanyPath(String path) throws Exception {
        Utility.writeXml("QbConfiguration.xml", "<companyPath>" + path + "</companyPath>");
    }

    CyneVik_2 startAdapter() throws Exception {
        onEdt(() -> adapter = new CyneVik_2());
        return adapter;
    }

    ApQbConfig openSetup() throws Exception {
        ApQbConfig[] setup = new ApQbConfig[1];
        // A one-slot array lets the lambda hand the dialog back, because a lambda cannot assign to
        // a captured local variable.
        onEdt(() -> setup[0] = new ApQbConfig(adapter, true));
        return setup[0];
    }

    static void onEdt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times, 100 ms apart, so a condition gets about ten seconds before the
        // test fails with "timed out".
        for (int i = 0; i < 100; i++) {
            if (condition.call())
                return;
            Thread.sleep(100);
        }
        fail("timed out");
    }

    /*
     * The modal dialog with this title, once it shows
     */
    static JDialog waitForDialog(String title) throws Exception {
        JDialog[] found = new JDialog[1];
        waitFor(() -> {
            for (Window window : Window.getWindows())
                if (window.isShowing() && window instanceof JDialog && title.equals(((JDialog) window).getTitle()))
                    found[0] = (JDialog) window;
            return found[0] != null;
        });
        return found[0];
    }
}
