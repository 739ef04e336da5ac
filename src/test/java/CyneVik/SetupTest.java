/*
 * Tests the setup dialog end to end on the event thread. Sites are typed into the table, one row
 * is removed, the company file is picked through the file chooser, options are set, and Exit saves
 * QbConfiguration.xml. Reopening the dialog must show every saved value, and a second Exit must
 * write the file unchanged. A second test checks the warning shown when no company file is chosen,
 * and that a site row with no name is dropped.
 */
package CyneVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import AccuServerBase.Utility;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

public class SetupTest extends AdapterTestSupport {

    /*
     * Type the text in the table's cell, as the user does
     */
    static void type(CompanySitesTable table, int row, int column, String text) {
        // Editing through the cell editor and then stopping it commits the text to the table as a
        // user's edit does.
        table.editCellAt(row, column);
        ((JTextComponent) table.getEditorComponent()).setText(text);
        table.getCellEditor().stopCellEditing();
    }

    @Test
    public void setupSavesEverySettingAndShowsItAgain() throws Exception {
        startAdapter();
        ApQbConfig setup = openSetup();
        CompanySitesTable table = setup.companySitesTable;
        onEdt(() -> {
            setup.addNewSiteButton.doClick();
            type(table, 0, 0, "Main");
            type(table, 0, 1, "Store1");
            setup.addNewSiteButton.doClick();
            type(table, 1, 0, "Annex");
            type(table, 1, 1, "Store2");
            setup.addNewSiteButton.doClick();
            type(table, 2, 0, "Gone");
            // Remove acts on the selected row, so the third site is selected first. Selecting row
            // 0 afterwards makes Main the site that receives the chosen path.
            table.setRowSelectionInterval(2, 2);
            setup.removeSiteButton.doClick();
            table.setRowSelectionInterval(0, 0);
            // invokeLater is needed because the chooser is modal. A click inside this
            // invokeAndWait would block until the chooser closed, and the test could never answer
            // it.
            SwingUtilities.invokeLater(() -> setup.pathButton.doClick());
        });
        // The chooser is taken as the first component of its dialog's content pane.
        JFileChooser chooser = (JFileChooser) waitForDialog("Select QB company file program").getContentPane().getComponent(0);
        onEdt(() -> {
            chooser.setSelectedFile(new java.io.File(shopPath));
            chooser.approveSelection();
        });
        // The path field is filled only after the chooser closes, so it is polled rather than read
        // at once.
        waitFor(() -> setup.selectedPath.getText().equals(shopPath));
        onEdt(() -> {
            assertEquals("Main", setup.selectedSite.getText());
            assertEquals("Store1", setup.inventorySite.getText());
            setup.adjustmentsAccount.setText("Adjustments");
            setup.newItemAssetAccountEdit.setText("Inventory Asset");
            setup.newItemCOGSAccountEdit.setText("Cost of Goods Sold");
            // These two boxes start ticked, so the clicks clear them. A cleared box is saved as
            // pretest and noUpdateQbCustomers set to true, the inverse of the box.
            setup.preTestCheckBox.doClick();
            setup.updateCustomersCheckBox.doClick();
            setup.uk7RadioButton.doClick();
            setup.fullNameButton.doClick();
            setup.yesInvoiceButton.doClick();
            setup.yesPaymentButton.doClick();
            setup.exitButton.doClick();
        });

        String saved = Utility.getXml("QbConfiguration.xml");
        assertEquals(shopPath, Utility.getElement("companyPath", saved));
        assertEquals("Adjustments", Utility.getElement("inventoryAdjustmentsGlAccount", saved));
        assertEquals("Inventory Asset", Utility.getElement("newItemAssetAccount", saved));
        assertEquals("Cost of Goods Sold", Utility.getElement("newItemCOGSAccount", saved));
        assertEquals("UK7", Utility.getElement("countryCode", saved));
        assertTrue(Utility.getBooleanElement("pretest", saved));
        assertTrue(Utility.getBooleanElement("noUpdateQbCustomers", saved));
        assertTrue(Utility.getBooleanElement("usesFullName", saved));
        assertTrue(Utility.getBooleanElement("useInvoiceNumber", saved));
        assertTrue(Utility.getBooleanElement("usePaymentItems", saved));
        // The Gone row is not saved. Main holds the chosen path, and Annex keeps an empty path
        // with its item site.
        assertEquals("<site><name>Main</name><path>" + shopPath + "</path><itemSite>Store1</itemSite></site>\n"
                + "    <site><name>Annex</name><path></path><itemSite>Store2</itemSite></site>",
                Utility.getElement("sites", saved).trim());
        // Exit connects to the chosen file, and that connection message is the last line in the
        // message area.
        assertTrue(adapter.messageArea.getText().endsWith("Connected to QuickBooks company file " + shopPath + "\n"));

        ApQbConfig again = openSetup();
        onEdt(() -> {
            assertEquals(2, again.companySitesTable.getRowCount());
            assertEquals("Main", again.selectedSite.getText());
            assertEquals("Store1", again.inventorySite.getText());
            assertEquals(shopPath, again.selectedPath.getText());
            assertEquals("Adjustments", again.adjustmentsAccount.getText());
            assertEquals("Inventory Asset", again.newItemAssetAccountEdit.getText());
            assertEquals("Cost of Goods Sold", again.newItemCOGSAccountEdit.getText());
            assertFalse(again.preTestCheckBox.isSelected());
            assertFalse(again.updateCustomersCheckBox.isSelected());
            assertTrue(again.uk7RadioButton.isSelected());
            assertTrue(again.fullNameButton.isSelected());
            assertTrue(again.yesInvoiceButton.isSelected());
            assertTrue(again.yesPaymentButton.isSelected());
            again.exitButton.doClick();
        });
        // Saving settings that were loaded and left unchanged must reproduce the file exactly.
        assertEquals(saved, Utility.getXml("QbConfiguration.xml"));
    }

    @Test
    public void exitWithoutCompanyFileWarnsAndDropsEmptySites() throws Exception {
        startAdapter();
        ApQbConfig setup = openSetup();
        onEdt(() -> {
            setup.addNewSiteButton.doClick();
            type(setup.companySitesTable, 0, 1, "Store2");
            // invokeLater is used again, because the warning is a modal dialog that would block
            // invokeAndWait.
            SwingUtilities.invokeLater(() -> setup.exitButton.doClick());
        });
        JDialog warning = waitForDialog("Setup Incomplete");
        JOptionPane pane = (JOptionPane) warning.getContentPane().getComponent(0);
        assertEquals("There is no QB company file selected.", pane.getMessage());
        // Setting the pane's value closes the dialog as pressing OK would.
        onEdt(() -> pane.setValue(JOptionPane.OK_OPTION));

        // The file is written only after the warning is answered, so the test waits for it.
        waitFor(() -> new java.io.File("QbConfiguration.xml").exists());
        String saved = Utility.getXml("QbConfiguration.xml");
        assertEquals("", Utility.getElement("companyPath", saved));
        // The row had an item site but no name, so it was dropped and the sites element is empty.
        assertEquals("", Utility.getElement("sites", saved).trim());
    }
}
