/*
 * Runs a Swing window that relays commands between a server and QuickBooks through files in the
 * working folder. The constructor loads the settings, creates a QuickBooksComBridge and tests it
 * with EXPORT_HOST_INFO, then restores the auto-update state from AutoUpdate.cfg. One daemon timer
 * polls each second for QbCommand.xml and answers it in QbReply.xml. While auto update is on, the
 * same timer also fetches, each minute, the items and customers modified since the last successful
 * run into QbAutoUpdate.xml. Every command goes through the synchronized sendCommand, and a reply
 * containing <hresult> counts as a failure.
 */
package CyneVik;

import AccuServerBase.Utility;
import ApAdapterLive.ApAdapterLogger;
import LansaVo.QbConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/*
 * The AccuLINK adapter: keeps the settings, answers the server's commands
 * from QuickBooks and imports modified items and customers.
 */
public class CyneVik_2 extends javax.swing.JFrame {
    ApAdapterLogger logger = new ApAdapterLogger();
    QbConfiguration qbConfiguration = null;
    ArrayList<Site> sitesList = null;
    /**
     * Copies of the configuration flags, read by the getters below and written back by
     * saveConfiguration.
     */
    boolean usesFullName = false;
    boolean useInvoiceNumber = false;
    boolean usePaymentItems = false;
    boolean liveAccounting = false;
    boolean autoUpdateActive = false;
    /**
     * Lower bound sent with each auto-update request; it is advanced only after a reply without
     * <hresult>, and then persisted to AutoUpdate.cfg.
     */
    Timestamp timestampModifedFrom = null;
    boolean debug = false;
    /**
     * Created once by loadConfiguration; it stays null if creation failed, which makes sendCommand
     * return null.
     */
    QuickBooksComBridge qbBridge = null;
    /**
     * A daemon timer, so it does not keep the JVM alive; its single thread runs the command poll
     * and the auto-update task one after another, so a slow QuickBooks call delays the next poll.
     */
    Timer timer = new Timer(true);
    TimerTask autoUpdateTask = null;

    public CyneVik_2() {
        initComponents();
        // An empty string makes loadConfiguration read QbConfiguration.xml; this runs before any
        // timer task is scheduled, so qbConfiguration is set before readCommand calls
        // getCompanyPath.
        loadConfiguration("");
        
        String autoUpdateXml = Utility.getXml("AutoUpdate.cfg");
        String timestamp = Utility.getElement("timestampModifedFrom", autoUpdateXml);
        // When the element gives an empty string, this start point makes the first auto update ask
        // for everything modified since the end of 1999.
        if (timestamp.isEmpty())
            timestamp = "1999-12-31 00:00:00.000";
        // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f] form and throws
        // IllegalArgumentException otherwise; autoUpdate stores Timestamp.toString, which is in
        // that form.
        timestampModifedFrom = Timestamp.valueOf(timestamp);
        autoUpdateActive = Utility.getBooleanElement("autoUpdateActive", autoUpdateXml);
        if (autoUpdateActive)
            startAutoUpdate();
        
        //look for the server's command every second
        timer.schedule(new TimerTask() {
            public void run() {
                readCommand();
            }
        }, 1000, 1000);
    }

    /*
     * Load the settings from configXml, or from QbConfiguration.xml when it is empty,
     * and check the connection to QuickBooks
     */
    public void loadConfiguration(String configXml) {
        if (configXml.isEmpty())
            configXml = Utility.getXml("QbConfiguration.xml");
        
        qbConfiguration = new QbConfiguration(configXml);
        sitesList = qbConfiguration.getSites();
        usesFullName = qbConfiguration.getUsesFullName();
        useInvoiceNumber = qbConfiguration.getUseInvoiceNumber();
        usePaymentItems = qbConfiguration.getUsePaymentItems();
        liveAccounting = qbConfiguration.hasLiveAccounting();
        
        // The bridge is built only once; if construction throws, the error is shown and logged,
        // and the method returns before sending, leaving qbBridge null so a later call tries
        // again.
        if (qbBridge == null) {
            try {
                qbBridge = new QuickBooksComBridge(this);
            }
            catch (Exception ex) {
                addToText(ex.getMessage());
                addToLog(ex);
                return;
            }
        }
        
        String reply = sendCommand("<ACTION>EXPORT_HOST_INFO</ACTION>");
        if (reply.contains("<hresult>"))
            addToText("Could not connect to QuickBooks company file " + getCompanyPath());
        else
            addToText("Connected to QuickBooks company file " + getCompanyPath());
        
        if (debug)
            addToText(reply);
    }

    /**
     * The save methods below set the company path, accounts, country code, pretest and customer
     * flags on qbConfiguration directly, so only these five fields need copying before toXml; a
     * write failure is only logged.
     */
    public void saveConfiguration() {
        qbConfiguration.setSites(sitesList);
        qbConfiguration.setUsesFullName(usesFullName);
        qbConfiguration.setUseInvoiceNumber(useInvoiceNumber);
        qbConfiguration.setUsePaymentItems(usePaymentItems);
        qbConfiguration.setHasLiveAccounting(liveAccounting);
        try {
            Utility.writeXml("QbConfiguration.xml", qbConfiguration.toXml());
        } catch (IOException ex) {
            addToLog(ex);
        }
    }

    /*
     * Send a command to QuickBooks for the current company file, one at a time
     */
    synchronized String sendCommand(String command) {
        // Being synchronized keeps the timer thread and callers on other threads from interleaving
        // requests on the one bridge; null comes back when there is no bridge, and readCommand and
        // autoUpdate then write an empty file.
        if (qbBridge == null)
            return null;
        return qbBridge.commandReply(command, getCompanyPath());
    }

    /*
     * Answer the command the server left in QbCommand.xml with QbReply.xml
     */
    void readCommand() {
        File commandFile = new File("QbCommand.xml");
        if (!commandFile.exists())
            return;
        
        String fileData = Utility.getXml("QbCommand.xml");
        // Deleting the file before sending keeps the next one-second poll from running the same
        // command again, even if the send is slow or fails.
        commandFile.delete();
        String reply = sendCommand(fileData);
        try {
            // The reply file is written even without a bridge, as an empty file, so the server
            // still finds a reply.
            Utility.writeXml("QbReply.xml", reply == null ? "" : reply);
        } catch (IOException ex) {
            addToLog(ex);
        }
        addToText("Command " + Utility.getElement("ACTION", fileData));
    }

    public void startAutoUpdate() {
        // Cancelling first keeps at most one auto-update task scheduled; a new TimerTask is needed
        // because a cancelled one cannot be scheduled again.
        stopAutoUpdate();
        autoUpdateTask = new TimerTask() {
            public void run() {
                autoUpdate();
            }
        };
        // The first run comes after one second, then one every 60 seconds.
        timer.schedule(autoUpdateTask, 1000, 60000);
    }

    public void stopAutoUpdate() {
        // Only cancels the task; autoUpdateActive and AutoUpdate.cfg are left unchanged.
        if (autoUpdateTask != null)
            autoUpdateTask.cancel();
    }

    /*
     * Import the items and customers modified since timestampModifedFrom into QbAutoUpdate.xml
     */
    void autoUpdate() {
        // Taken before the request, so changes made while it runs fall inside the next window. A
        // successful run at 10:00:00 makes the next request ask from 10:00:00. A failed run keeps
        // the old start point, so the next minute retries it.
        Timestamp updateTime = new Timestamp(System.currentTimeMillis());
        String reply = sendCommand("<ACTION>GET_MODIFIED_ITEMS_CUSTOEMRS</ACTION><DateModifiedFrom>"
                + timestampModifedFrom + "</DateModifiedFrom>");
        try {
            // Rewritten on every run, whether or not the request succeeded.
            Utility.writeXml("QbAutoUpdate.xml", reply == null ? "" : reply);
            addToText("Auto update of Items/Customers modified from " + timestampModifedFrom);
            if (reply != null && !reply.contains("<hresult>")) {
                timestampModifedFrom = updateTime;
                // Rewrites both elements the constructor reads back, so the next start resumes
                // from updateTime with the same active setting.
                Utility.writeXml("AutoUpdate.cfg", "<timestampModifedFrom>" + updateTime + "</timestampModifedFrom>\r\n" +
                        "<autoUpdateActive>" + autoUpdateActive + "</autoUpdateActive>");
            }
        } catch (IOException ex) {
            addToLog(ex);
        }
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void addToText(String text) {
        messageArea.append(text + "\n");
    }

    public void addToLog(String logText) {
        logger.log(logText);
    }

    public void addToLog(Exception ex) {
        // The message and then each stack frame, each on its own CRLF-terminated line, go to
        // ApAdapter.log as one entry; a null message appears as "null".
        String logText = ex.getMessage() + "\r\n";
        StackTraceElement[] traces = ex.getStackTrace();
        for (int i = 0; i < traces.length; i++) {
            logText = logText + traces[i] + "\r\n";
        }
        logger.log(logText);
    }

    public String getTemplatePath(String name) {
        return HelperUtils.getTemplatePath(name);
    }

    public void handleException(Exception ex) {
        HelperUtils.handleException(ex);
    }

    public String getCompanyPath() {
        // qbConfiguration is set by loadConfiguration; the setters below change it only in memory
        // until saveConfiguration writes the file.
        return qbConfiguration.getCompanyPath();
    }

    public void saveCompanyPath(String companyPath) {
        qbConfiguration.setCompanyPath(companyPath);
    }

    public String getAdjustmentAccount() {
        return qbConfiguration.getAdjustmentAccount();
    }

    public void saveAdjustmentAccount(String account) {
        qbConfiguration.setAdjustmentAccount(account);
    }

    public String getAssetAccount() {
        return qbConfiguration.getNewItemAssetAccount();
    }

    public void saveAssetAccount(String account) {
        qbConfiguration.setNewItemAssetAccount(account);
    }

    public String getCOGSAccount() {
        return qbConfiguration.getNewItemCOGSAccount();
    }

    public void saveCOGSAccount(String account) {
        qbConfiguration.setNewItemCOGSAccount(account);
    }

    public String getCountryCode() {
        return qbConfiguration.getCountryCode();
    }

    public void saveCountryCode(String countryCode) {
        qbConfiguration.setCountryCode(countryCode);
    }

    public boolean getPretest() {
        // Returns the negation of isPretest, matching the pretestOff sense that savePretest takes.
        return !qbConfiguration.isPretest();
    }

    public void savePretest(boolean pretestOff) {
        qbConfiguration.setPretestOff(pretestOff);
    }

    public boolean getUpdateCustomers() {
        // This getter and saveUpdateQbCustomers both invert the stored no-update flag, so callers
        // work with true meaning that existing customers are updated.
        return !qbConfiguration.isNoUpdateExistingQBCustomers();
    }

    public void saveUpdateQbCustomers(boolean updateCustomers) {
        qbConfiguration.setNoUpdateExistingQBCustomers(!updateCustomers);
    }

    public boolean getUsesFullName() {
        return usesFullName;
    }

    public boolean getUseInvoiceNumber() {
        return useInvoiceNumber;
    }

    public boolean getUsePaymentItems() {
        return usePaymentItems;
    }

    private void initComponents() {
        messageArea = new JTextArea();
        setupButton = new JButton();
        
        // Window listeners run before the close operation, so formWindowClosing ends the
        // QuickBooks session before EXIT_ON_CLOSE ends the program.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("AccuLINK adapter");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });
        
        messageArea.setEditable(false);
        JScrollPane messageScrollPane = new JScrollPane(messageArea);
        messageScrollPane.setPreferredSize(new Dimension(500, 300));
        getContentPane().add(messageScrollPane, BorderLayout.CENTER);
        
        setupButton.setText("Setup");
        setupButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                new ApQbConfig(CyneVik_2.this, true).setVisible(true);
            }
        });
        getContentPane().add(setupButton, BorderLayout.SOUTH);
        
        pack();
    }

    /*
     * End an open QuickBooks session before the adapter exits
     */
    private void formWindowClosing(WindowEvent evt) {
        if (qbBridge != null)
            qbBridge.closeSession();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Construction, including the QuickBooks connection check in loadConfiguration,
                // runs on the event dispatch thread before the window is shown.
                new CyneVik_2().setVisible(true);
            }
        });
    }

    JTextArea messageArea;
    JButton setupButton;
}
