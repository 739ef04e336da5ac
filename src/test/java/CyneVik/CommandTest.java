/*
 * Tests the command-file protocol and the qbXML the bridge builds. A test writes an ACTION request
 * to QbCommand.xml, and the running adapter removes that file and answers in QbReply.xml.
 * RecordingBridge keeps the last qbXML it was given while still sending it, so tests can check
 * paging, modified-date ranges and ListID lists. With an existing company file, Dispatch answers
 * queries with status 1 and adds with status 0. A missing file yields hresult 0x80040408.
 */
package CyneVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import AccuServerBase.Utility;

import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.WindowConstants;

import org.junit.Test;

public class CommandTest extends AdapterTestSupport {

    /*
     * The bridge as the adapter uses it, keeping the qbXML that commandReply built
     */
    static class RecordingBridge extends QuickBooksComBridge {
        /**
         * Holds the last request sent. It stays null when commandReply builds nothing.
         */
        String request;

        RecordingBridge(CyneVik_2 parent) throws Exception {
            super(parent);
        }

        @Override
        String sendRequest(String qbXMLRequest, String qbFile, boolean closeSession) {
            request = qbXMLRequest;
            return super.sendRequest(qbXMLRequest, qbFile, closeSession);
        }
    }

    static String reply(String command) throws Exception {
        Utility.writeXml("QbCommand.xml", command);
        // Waiting until the command file is gone and the reply exists keeps the test from reading
        // a reply left over from before.
        waitFor(() -> !new File("QbCommand.xml").exists() && new File("QbReply.xml").exists());
        String reply = Utility.getXml("QbReply.xml");
        // Deleting the reply makes the next call wait for a new one.
        new File("QbReply.xml").delete();
        return reply;
    }

    @Test
    public void commandFileIsAnsweredInReplyFile() throws Exception {
        writeCompanyPath(shopPath);
        startAdapter();
        assertTrue(adapter.messageArea.getText().contains("Connected to QuickBooks company file " + shopPath));

        assertTrue(reply("<ACTION>EXPORT_CUSTOMERS</ACTION><MAX>10</MAX><ITERATOR>Start</ITERATOR>").contains("<CustomerQueryRs "));
        Utility.writeXml("QBSales.xml", "<QBXML><QBXMLMsgsRq onError=\"stopOnError\"><SalesReceiptAddRq>"
                + "<SalesReceiptAdd></SalesReceiptAdd></SalesReceiptAddRq></QBXMLMsgsRq></QBXML>");
        assertTrue(reply("<ACTION>IMPORT_SALES</ACTION>").contains("<SalesReceiptAddRs statusCode=\"0\""));
        // An action the adapter does not know still gets a reply file, but that file is empty.
        assertEquals("", reply("<ACTION>UNKNOWN</ACTION>"));
        assertTrue(adapter.messageArea.getText().contains("Command IMPORT_SALES\n"));
    }

    @Test
    public void debugButtonShowsQuickBooksReply() throws Exception {
        writeCompanyPath(shopPath);
        startAdapter();
        ApQbConfig setup = openSetup();
        assertFalse(adapter.messageArea.getText().contains("HostQueryRs"));
        onEdt(() -> setup.debugButton.doClick());
        assertTrue(adapter.messageArea.getText().contains("<HostQueryRs "));
    }

    @Test
    public void comErrorRepliesWithHresult() throws Exception {
        writeCompanyPath(shopPath + ".missing");
        startAdapter();
        String reply = adapter.qbBridge.commandReply("<ACTION>EXPORT_CLASSES</ACTION>", shopPath + ".missing");
        // The reply joins the hresult, the error description and the connect failure text. The
        // message area logs the error and the failed connection separately.
        assertEquals("<hresult>0x80040408</hresult><message> Could not start QuickBooks.. Could not connect to Quickbooks.</message>", reply);
        assertTrue(adapter.messageArea.getText().contains("QB Error 0x80040408 -  Could not start QuickBooks.\n"));
        assertTrue(adapter.messageArea.getText().contains("Could not connect to QuickBooks company file"));
    }

    @Test
    public void exportItemsPagesAndKeepsSessionUntilWindowCloses() throws Exception {
        writeCompanyPath(shopPath);
        startAdapter();
        // The bridge is swapped in after start, so the window-close step below acts on this
        // bridge's session.
        RecordingBridge bridge = new RecordingBridge(adapter);
        adapter.qbBridge = bridge;
        String reply = bridge.commandReply("<ACTION>EXPORT_ITEMS</ACTION><MAX>50</MAX><ITERATOR>Continue</ITERATOR>"
                + "<ITERATORID>{42}</ITERATORID>", shopPath);
        assertTrue(reply.contains("<ItemQueryRs "));
        assertTrue(bridge.request.contains("<ItemQueryRq  iterator=\"Continue\" iteratorID=\"{42}\">"));
        assertTrue(bridge.request.contains("<MaxReturned>50</MaxReturned>"));
        // The session stays open after a reply, so later commands reuse it until the window
        // closes.
        assertTrue(bridge.isSessionOpen);

        bridge.commandReply("<ACTION>EXPORT_ITEMS</ACTION>", shopPath);
        // Without MAX or ITERATOR, the query carries no iterator attributes and no MaxReturned
        // element.
        assertTrue(bridge.request.contains("<ItemQueryRq >"));
        assertFalse(bridge.request.contains("MaxReturned"));

        onEdt(() -> {
            adapter.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            // A WINDOW_CLOSING event is what the close box sends. The assert below shows that it
            // ends the open session.
            adapter.dispatchEvent(new WindowEvent(adapter, WindowEvent.WINDOW_CLOSING));
        });
        assertFalse(bridge.isSessionOpen);
    }

    @Test
    public void modifiedDateRangeOnlyWhenDateModifiedFromIsGiven() throws Exception {
        // A null parent is enough here, because commandReply is called directly and no adapter is
        // started.
        RecordingBridge bridge = new RecordingBridge(null);
        bridge.commandReply("<ACTION>EXPORT_PRICE_LEVELS</ACTION>", shopPath);
        assertFalse(bridge.request.contains("FromModifiedDate"));
        bridge.commandReply("<ACTION>EXPORT_PRICE_LEVELS</ACTION><DateModifiedFrom>2024-05-01 10:00:00.0</DateModifiedFrom>", shopPath);
        assertTrue(bridge.request.contains("<FromModifiedDate>2024-05-01T10:00:00"));
        assertTrue(bridge.request.contains("<ToModifiedDate>"));

        // The text null counts as no date, so no modified-date range is added.
        bridge.commandReply("<ACTION>GET_MODIFIED_ITEMS_CUSTOEMRS</ACTION><DateModifiedFrom>null</DateModifiedFrom>", shopPath);
        assertFalse(bridge.request.contains("FromModifiedDate"));
        String reply = bridge.commandReply("<ACTION>GET_MODIFIED_ITEMS_CUSTOEMRS</ACTION>"
                + "<DateModifiedFrom>2024-05-01 10:00:00.0</DateModifiedFrom>", shopPath);
        // Two FromModifiedDate elements appear, one for the item query and one for the customer
        // query, both sent in a single request.
        assertEquals(2, Utility.getElementList("FromModifiedDate", bridge.request).size());
        assertTrue(reply.contains("<ItemQueryRs ") && reply.contains("<CustomerQueryRs "));
    }

    @Test
    public void itemsByListIdAskOneListIdEach() throws Exception {
        RecordingBridge bridge = new RecordingBridge(null);
        bridge.commandReply("<ACTION>GET_ITEMS_BY_LISTID</ACTION><LISTID>80000001;80000002;80000003</LISTID>", shopPath);
        // The semicolon-separated LISTID becomes one ListID element per value, kept in order.
        assertEquals("[80000001, 80000002, 80000003]", Utility.getElementList("ListID", bridge.request).toString());
    }

    @Test
    public void unknownActionSendsNothing() throws Exception {
        RecordingBridge bridge = new RecordingBridge(null);
        // For an unknown action, commandReply returns null and sends nothing.
        assertNull(bridge.commandReply("<ACTION>EXPORT_EVERYTHING</ACTION>", shopPath));
        assertNull(bridge.request);
    }
}
