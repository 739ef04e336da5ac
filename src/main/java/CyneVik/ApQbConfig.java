/*
 * Builds a settings dialog for the adapter from an XML screen template. loadFields reads the
 * template, sizes and places the window, shows the same file as HTML, and creates only the Swing
 * controls the template names, each at fixed coordinates over that HTML. loadScreenElements then
 * copies the adapter's current settings into whichever controls exist. Company sites live in the
 * adapter's sitesList and are mirrored into the table's viewList, and the add, remove, browse and
 * selection handlers keep companyPath and the read-only site, path and inventory fields matched to
 * the selected row. Auto-update changes are written to AutoUpdate.cfg at once, while the exit
 * button pushes everything else back to the adapter, saves, disposes the dialog and has the
 * adapter reload.
 */
package CyneVik;

import AccuServerBase.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

/**
 * Undecorated, always-on-top dialog. Almost every control field starts null and is only assigned
 * when the template contains a Control of the matching Type, so most code that reads these fields
 * tests them for null first.
 */
public class ApQbConfig extends javax.swing.JDialog {
    /**
     * Source and destination of every setting shown here. The two-argument constructor or
     * setAdapter sets it; the no-argument constructor leaves it null.
     */
    CyneVik_2 adapter = null;
    JCheckBox preTestCheckBox = null;
    JCheckBox updateCustomersCheckBox = null;
    JCheckBox liveAccountingCheckbox = null;
    JCheckBox autoUpdateCheckBox = null;
    JButton resetAutoUpdateButton = null;
    /**
     * Keeps the five country buttons mutually exclusive. saveConfiguration maps the selected
     * button to "", "CA", "CA7", "UK" or "UK7", and loadScreenElements maps those codes back.
     */
    ButtonGroup countryButtonGroup = new ButtonGroup();
    JRadioButton usRadioButton = null;
    JRadioButton canadaRadioButton = null;
    JRadioButton canada7RadioButton = null;
    JRadioButton ukRadioButton = null;
    JRadioButton uk7RadioButton = null;
    /**
     * Starts as a single space, which getCompanyPath treats as unset, the same as an empty string,
     * and which makes the chooser open in the working directory.
     */
    String companyPath = " ";
    JScrollPane sitesScrollPane = null;
    /**
     * Created only by a CompanySitesTable control. Its viewList holds the same Site objects as
     * adapter.sitesList, in the same order.
     */
    CompanySitesTable companySitesTable = null;
    JButton pathButton = null;
    JButton addNewSiteButton = null;
    JButton removeSiteButton = null;
    JTextField selectedSite = null;
    JTextField selectedPath = null;
    JTextField inventorySite = null;
    JTextField inventoryPath = null;
    JTextField adjustmentsAccount = null;
    JTextField newItemAssetAccountEdit = null;
    JTextField newItemCOGSAccountEdit = null;
    /**
     * Pairs the full-name and name buttons; saveConfiguration reads only the full-name button to
     * set adapter.usesFullName.
     */
    ButtonGroup itemIdButtonGroup = new ButtonGroup();
    JRadioButton fullNameButton = null;
    JRadioButton nameButton = null;
    /**
     * Pairs the yes and no invoice-number buttons; only the yes button is read when saving.
     */
    ButtonGroup invoiceNumberButtonGroup = new ButtonGroup();
    JRadioButton yesInvoiceButton = null;
    JRadioButton noInvoiceButton = null;
    /**
     * Pairs the yes and no payment-item buttons; only the yes button is read when saving.
     */
    ButtonGroup paymentItemButtonGroup = new ButtonGroup();
    JRadioButton yesPaymentButton = null;
    JRadioButton noPaymentButton = null;
    JButton debugButton = null;
    JButton exitButton = null;
    /**
     * Default widths for the five site table columns. A ColumnWidthN field in the template
     * overwrites index N-1 before the widths are applied, so ColumnWidth3 with Wide 200 replaces
     * the 105 at index 2.
     */
    int [] companySitesColumnWidths = {150, 150, 105, 460, 105};
    Font font = null;
    int sourceX = 0;
    int sourceY = 0;
    /**
     * Window position and size, filled by loadFields from the template's Size element and used for
     * both the dialog bounds and its preferred size.
     */
    int screenX = 0;
    int screenY = 0;
    int screenWide = 0;
    int screenHigh = 0;

    /**
     * The order matters. initComponents creates mainPanel and htmlPane, which loadFields adds
     * controls to and sizes. pack comes after the controls exist, and the table's columns are set
     * up after pack. The table is filled and the settings copied into the controls only after
     * every control has been built.
     */
    public ApQbConfig(CyneVik_2 parent, boolean modal) {
        adapter = parent;
        initComponents();
        loadFields();
        
        pack();
        
        // The table exists only when the template contains a CompanySitesTable control.
        if (companySitesTable != null) {
        	companySitesTable.setColumns();
            // Header dragging is turned off so the columns always stay in the order of the width
            // array.
            companySitesTable.getTableHeader().setReorderingAllowed(false);
        }
        
        // Fills the table before the fields are set, although loadScreenElements itself reads
        // adapter.sitesList directly rather than the table.
        loadCompanySitesTable();
        loadScreenElements();
    }

    /*
     *	Set the screen elements with the current settings
     */
    private void loadScreenElements() {
    	// Each control is set only if the template created it; a missing control leaves its
    	// adapter setting untouched here and in saveConfiguration.
    	if (preTestCheckBox != null)
       		preTestCheckBox.setSelected(adapter.getPretest());
    	
    	if (updateCustomersCheckBox != null)
    		updateCustomersCheckBox.setSelected(adapter.getUpdateCustomers());
    	
    	if (autoUpdateCheckBox != null)
    		autoUpdateCheckBox.setSelected(adapter.autoUpdateActive);
    	
    	if (liveAccountingCheckbox != null)
    		liveAccountingCheckbox.setSelected(adapter.liveAccounting);
    	
        // The adapter's saved path becomes the dialog's working companyPath. It is what gets saved
        // again unless a row is selected, browsed or removed.
        companyPath = adapter.getCompanyPath();
        
        if (selectedPath != null) {
        	selectedPath.setText(companyPath);
        }
        
    	// The site name is found by comparing each site's path to companyPath, ignoring case, and
    	// the first match wins. If no site matches, the name and inventory fields stay empty.
    	if (selectedSite != null && companyPath != null) {
    		//set the name of the current site after comparing the path with the sitesList
    		
    		for (int i=0; i<adapter.sitesList.size(); i++) {
                Site thisSite = adapter.sitesList.get(i);
                if (thisSite.path.equalsIgnoreCase(companyPath)) {
                	selectedSite.setText(thisSite.name);
                	if (inventorySite != null)
                		inventorySite.setText(thisSite.itemSite);
                	break;
                }    			
    		}
     	}

    	if (adjustmentsAccount != null)
    		adjustmentsAccount.setText(adapter.getAdjustmentAccount());
    	
    	if (newItemAssetAccountEdit != null)
    		newItemAssetAccountEdit.setText(adapter.getAssetAccount());
    	
    	if (newItemCOGSAccountEdit != null)
    		newItemCOGSAccountEdit.setText(adapter.getCOGSAccount());
    	
    	// US is selected first as the default. A code of CA, CA7, UK or UK7 (in any case, so "uk7"
    	// works) then moves the selection. Any other code, including an empty one, leaves US
    	// selected, and so does a code whose button was not created.
    	String country = adapter.getCountryCode();
        if (usRadioButton != null)
        	usRadioButton.setSelected(true);
    	
    	if (country.compareToIgnoreCase("CA") == 0 && canadaRadioButton != null)
        	canadaRadioButton.setSelected(true);
    	else if (country.compareToIgnoreCase("CA7") == 0 && canada7RadioButton != null)
    		canada7RadioButton.setSelected(true);
    	else if (country.compareToIgnoreCase("UK") == 0 && ukRadioButton != null)
        	ukRadioButton.setSelected(true);
    	else if (country.compareToIgnoreCase("UK7") == 0 && uk7RadioButton != null)
    		uk7RadioButton.setSelected(true);
    	
    	// Exactly one button of each yes/no pair is selected, so the group never starts with
    	// neither button chosen.
    	boolean usesFullName = adapter.getUsesFullName();
    	if (usesFullName && fullNameButton != null)
        	fullNameButton.setSelected(true);
    	else if (nameButton != null)
    		nameButton.setSelected(true);
    	
    	boolean useInvoiceNumber = adapter.getUseInvoiceNumber();
    	if (useInvoiceNumber && yesInvoiceButton != null)
        	yesInvoiceButton.setSelected(true);
    	else if (noInvoiceButton != null)
    		noInvoiceButton.setSelected(true);
    	
    	boolean usePaymentItems = adapter.getUsePaymentItems();
    	if (usePaymentItems && yesPaymentButton != null)
        	yesPaymentButton.setSelected(true);
    	else if (noPaymentButton != null)
    		noPaymentButton.setSelected(true);
    	
    }
    
    /**
     * Replaces the adapter used by later handlers; the controls already loaded are not refreshed.
     */
    public void setAdapter(CyneVik_2 parent) {
        adapter = parent;
    }

    /**
     * Lets the user pick a company file for the selected table row. It writes the chosen absolute
     * path into that row's Site, into companyPath and into the display fields. It expects
     * companySitesTable, a selected row, selectedPath and selectedSite to exist.
     */
    private void getCompanyPath() {
        //Create a file chooser
        JFileChooser chooser = new JFileChooser();
        String currentFolderName = companyPath;
        
        // An empty or single-space companyPath falls back to the process working directory.
        if (currentFolderName.compareToIgnoreCase(" ") <= 0) {
            String userDir = System.getProperty("user.dir");
            currentFolderName = userDir;
        }
        
        //Add a custom file filter.
        CompanyFileFilter filter = new CompanyFileFilter();
        chooser.setFileFilter(filter);
        
        //Set the directory.
        File currentFolder = new File(currentFolderName);
        chooser.setCurrentDirectory(currentFolder);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setApproveButtonText("Select");
        chooser.setDialogTitle("Select QB company file program");
        
        //Show it with this dialog as parent
        int returnVal = chooser.showOpenDialog(this);
        // Cancelling or closing the chooser changes nothing.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            companyPath = chooser.getSelectedFile().getAbsolutePath();
            int selectedRow = companySitesTable.getSelectedRow();
            // The selected view row indexes viewList directly, and the Site is shared with
            // adapter.sitesList, so the new path reaches the adapter's list without a copy.
            Site thisSite = companySitesTable.viewList.get(selectedRow);
            thisSite.path = companyPath;
            selectedPath.setText(thisSite.path);
            selectedSite.setText(thisSite.name);
            if (inventorySite != null)
            	inventorySite.setText(thisSite.itemSite);
            // Redraws the table so the edited path column shows the new value.
            companySitesTable.model.fireTableDataChanged();
        }
    }

    /**
     * Rebuilds viewList as a new list holding the same Site objects as adapter.sitesList, in the
     * same order. That order is what lets removeCompanySite use a view row index on the adapter's
     * list. When sitesList is null, the old viewList is kept.
     */
    private void loadCompanySitesTable() {
        if (companySitesTable == null)
            return;
        
        companySitesTable.removeAll();
        if (adapter.sitesList != null) {
            companySitesTable.viewList = new ArrayList<Site>();
            for (int count=0; count<adapter.sitesList.size(); count++) {
                Site thisSite = adapter.sitesList.get(count);
                companySitesTable.viewList.add(thisSite);
            }
        }
        
        companySitesTable.model.fireTableDataChanged();
    }
    
    /**
     * Appends a blank site to the adapter's list and rebuilds the view. It then scrolls down,
     * selects the new last row and opens its first column for editing. The row count is read after
     * the rebuild, so with three existing sites it is 4 and editing starts at row 3. A site left
     * with both name and path empty is dropped on save.
     */
    public void addCompanySite() {
        Site newSite = new Site("", "");
        adapter.sitesList.add(newSite);
        loadCompanySitesTable();
        int rowCount = companySitesTable.getRowCount();
        companySitesTable.scrollToBottom();
        companySitesTable.selectLastRow();
        companySitesTable.editCellAt(rowCount-1, 0);
        companySitesTable.changeSelection(rowCount-1, 0, true, true);
        companySitesTable.requestFocusInWindow();
    }
    
    /**
     * Removes the selected row from adapter.sitesList by view index, which matches because
     * viewList mirrors that list. It then clears companyPath and the site, inventory and path
     * fields. Unless another row is selected afterwards, saving will therefore warn and store an
     * empty path.
     */
    private void removeCompanySite() {
        int companySiteRow = companySitesTable.getSelectedRow();
        adapter.sitesList.remove(companySiteRow);
        loadCompanySitesTable();
        companyPath = "";
        selectedSite.setText("");
        if (inventorySite != null)
        	inventorySite.setText("");
        selectedPath.setText("");
    }
    
    /**
     * Makes the selected row the current site: its path becomes companyPath and its name, path and
     * item site fill the display fields. A value of -1, meaning no selection, leaves everything
     * unchanged.
     */
    public void siteTableSelectionChanged() {
        int siteRow = companySitesTable.getSelectedRow();
        
        if (siteRow != -1) {
            Site thisSite = companySitesTable.viewList.get(siteRow);
            companyPath = thisSite.path;
            selectedPath.setText(thisSite.path);
            selectedSite.setText(thisSite.name);
            if (inventorySite != null)
            	inventorySite.setText(thisSite.itemSite);
        }
    }
    
    /**
     * Applies the table's Field entries from its Control XML. RowHeight sets the row height,
     * HeaderColor sets the header background from Red, Green and Blue, and ColumnWidthN stores
     * Wide for column N.
     */
    private void loadCompanySitesTableFields(String controlXml) {
        Vector<String> controlsXml = Utility.getElementList("Field", controlXml);
        for (int i=0; i<controlsXml.size(); i++) {
            String thisControlXml = controlsXml.get(i);
            String type = Utility.getElement("Type", thisControlXml);
            int wide =  Utility.getIntElement("Wide", thisControlXml);
            int high =  Utility.getIntElement("High", thisControlXml);
            
            if (type.compareToIgnoreCase("RowHeight") == 0)
                companySitesTable.setTableRowHeight(high);
            
            // "ColumnWidth" is 11 characters, so substring(11) leaves the number. "ColumnWidth5"
            // gives 5 and index 4, so N must be 1 to 5 to fit the array. Unlike the other types,
            // this prefix test is case-sensitive.
            if (type.startsWith("ColumnWidth")) {
                int colNumber =  Integer.valueOf(type.substring(11)) - 1;
                companySitesColumnWidths[colNumber] = wide;
            }
            
            if (type.compareToIgnoreCase("HeaderColor") == 0) {
                int red =  Utility.getIntElement("Red", thisControlXml);
                int green =  Utility.getIntElement("Green", thisControlXml);
                int blue =  Utility.getIntElement("Blue", thisControlXml);
                Color color = new Color(red, green, blue);
                companySitesTable.setHeaderBackgroundColor(color);
            }
        }
        
        // Widths are applied once after all fields are read, so the order of the Field entries
        // makes no difference.
        companySitesTable.setTableColumnWidth(companySitesColumnWidths);
        invalidate();
        repaint();
    }
    
    /*
     * Load the fields from the xml screen template
     */
    private void loadFields() {
        // With this set to true, the template path is opened as a local file for the HTML pane,
        // and image-backed checkboxes and buttons are built from their Image paths.
        boolean useLocalFile = true;
        
        font = new Font("Arial", Font.PLAIN, 12);
        this.setFont(font);
        
        // One file serves twice: it is parsed here for settings and controls, and loaded below as
        // the page that htmlPane renders behind the controls.
        String xmlPath = adapter.getTemplatePath("ApQbConfigScreen");
        String xml = Utility.getXml(xmlPath);
        
        // The tooltip background colour is built from the template's RGB values and passed to the
        // custom LookAndFeel installed below.
        String toolTipBackground = Utility.getElement("ToolTipBackground", xml);
        int red = Utility.getIntElement("Red", toolTipBackground);
        int green = Utility.getIntElement("Green", toolTipBackground);
        int blue = Utility.getIntElement("Blue", toolTipBackground);
        Color color = new Color(red, green, blue);
        
        // The border is optional. Only a non-empty Border element gives mainPanel a line border of
        // the given colour and thickness.
        String borderXml = Utility.getElement("Border", xml);
        if (borderXml != null && borderXml.length() > 0) {
            red =  Utility.getIntElement("Red", borderXml);
            green =  Utility.getIntElement("Green", borderXml);
            blue =  Utility.getIntElement("Blue", borderXml);
            Color borderColor = new Color(red, green, blue);
            int thick =  Utility.getIntElement("Thickness", borderXml);
            mainPanel.setBorder(new LineBorder(borderColor, thick));
        }
        
        // If installing the look and feel fails, the error is logged and the dialog carries on
        // with whatever look is already active.
        try {
            UIManager.setLookAndFeel(new LookAndFeel(color));
        }
        catch(Exception ex) {
            adapter.addToLog(ex);
        }
        
        // Size sits inside the Screen element. X and Y are either numbers or the word Center; for
        // example, a 1920-pixel-wide screen and an 800-pixel-wide dialog give screenX =
        // (1920-800)/2 = 560.
        String screenXml = Utility.getElement("Screen", xml);
        
        String sizeXml = Utility.getElement("Size", screenXml);
        screenWide =  Utility.getIntElement("Wide", sizeXml);
        screenHigh =  Utility.getIntElement("High", sizeXml);
        String xText =  Utility.getElement("X", sizeXml);
        String yText =  Utility.getElement("Y", sizeXml);
        
        Toolkit toolkit =  Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        
        if (xText.compareToIgnoreCase("Center") == 0)
            screenX = (screenSize.width-screenWide)/2;
        else
            screenX =  Utility.getIntElement("X", sizeXml);
        
        if (yText.compareToIgnoreCase("Center") == 0)
            screenY = (screenSize.height-screenHigh)/2;
        else
            screenY =  Utility.getIntElement("Y", sizeXml);
        
        // Setting the preferred size as well as the bounds keeps the template's size when the
        // constructor later calls pack.
        this.setBounds(screenX, screenY, screenWide, screenHigh);
        this.setPreferredSize(new Dimension(screenWide, screenHigh));
        
        mainPanel.setPreferredSize(new Dimension(screenWide, screenHigh));
        
        // The HTML pane covers the whole dialog, and every control below is positioned by its own
        // setBounds in this pane's coordinates.
        htmlPane.setBounds(0, 0, screenWide, screenHigh);
        htmlPane.setPreferredSize(new Dimension(screenWide, screenHigh));
        htmlPane.setEditable(false);
        
        // A page that cannot be loaded goes to the adapter's exception handler, and control
        // creation still continues.
        try {
            
            if (useLocalFile) {
                File file = new File(xmlPath);
                URI uri = file.toURI();
                htmlPane.setPage(uri.toURL());
            }
            else {
                URL url = new URL(xmlPath);
                htmlPane.setPage(url);
            }
            
            htmlPane.revalidate();
        } 
        catch (Exception ex) {
        	adapter.handleException(ex);
        }
        
        // Each Control element gives a Type plus X, Y, Wide, High, optional Html label text and an
        // optional ToolTip. Types are matched ignoring case, and an unrecognised Type creates
        // nothing.
        Vector<String> controlsXml =  Utility.getElementList("Control", xml);
        
        int len = controlsXml.size();
        
        for (int i=0; i<len; i++) {
            String thisControlXml = controlsXml.get(i);
            String type =  Utility.getElement("Type", thisControlXml);
            
            int xPos =  Utility.getIntElement("X", thisControlXml);
            int yPos =  Utility.getIntElement("Y", thisControlXml);
            int wide =  Utility.getIntElement("Wide", thisControlXml);
            int high =  Utility.getIntElement("High", thisControlXml);
            String fieldHtml = Utility.getElement("Html", thisControlXml);
            String toolTipText =  Utility.getElement("ToolTip", thisControlXml);
            
            // The checkbox may use an Image icon and a CheckedImage icon for its selected state;
            // without an Image it is a plain checkbox.
            if (type.compareToIgnoreCase("PreTestCheckBox") == 0) {
                String imageName =  Utility.getElement("Image", thisControlXml);
                if (imageName != null && imageName.length() > 0) {
                	if (useLocalFile)
                		preTestCheckBox = new JCheckBox(new ImageIcon(imageName));
                    String checkedImageName =  Utility.getElement("CheckedImage", thisControlXml);
                    if (checkedImageName != null && checkedImageName.length() > 0)
                        preTestCheckBox.setSelectedIcon(new ImageIcon(checkedImageName));
                }
                else
                    preTestCheckBox = new JCheckBox();
                
                // TextHorizontalAlign and TextVerticalAlign place the label text relative to the
                // box or icon. Only Left, Right, Center, Top and Bottom have an effect; any other
                // value keeps the Swing default.
                String align =  Utility.getElement("TextHorizontalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Left") == 0)
                    preTestCheckBox.setHorizontalTextPosition(SwingConstants.LEFT);
                if (align.compareToIgnoreCase("Right") == 0)
                    preTestCheckBox.setHorizontalTextPosition(SwingConstants.RIGHT);
                if (align.compareToIgnoreCase("Center") == 0)
                    preTestCheckBox.setHorizontalTextPosition(SwingConstants.CENTER);
                
                align =  Utility.getElement("TextVerticalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Top") == 0)
                    preTestCheckBox.setVerticalTextPosition(SwingConstants.TOP);
                if (align.compareToIgnoreCase("Bottom") == 0)
                    preTestCheckBox.setVerticalTextPosition(SwingConstants.BOTTOM);
                if (align.compareToIgnoreCase("Center") == 0)
                    preTestCheckBox.setVerticalTextPosition(SwingConstants.CENTER);
                
                htmlPane.add(preTestCheckBox);
                if (toolTipText != null)
                    preTestCheckBox.setToolTipText(toolTipText);
                preTestCheckBox.setFont(font);
                // With no filled area and no border, the HTML drawn behind the control shows
                // through around it.
                preTestCheckBox.setContentAreaFilled(false);
                preTestCheckBox.setBorder(null);
                preTestCheckBox.setBounds(xPos, yPos, wide, high);
                
                // Wrapping the text in html tags makes Swing render any markup from the template
                // inside the label.
                if (fieldHtml != null && fieldHtml.length() > 0)
                    preTestCheckBox.setText("<html>" + fieldHtml + "</html>");
            }
            else if (type.compareToIgnoreCase("AutoUpdateCheckBox") == 0) {
                // Unlike the other checkboxes, this one acts as soon as it is clicked instead of
                // waiting for the exit button.
                autoUpdateCheckBox = new JCheckBox();
                
                String align =  Utility.getElement("TextHorizontalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Left") == 0)
                	autoUpdateCheckBox.setHorizontalTextPosition(SwingConstants.LEFT);
                if (align.compareToIgnoreCase("Right") == 0)
                	autoUpdateCheckBox.setHorizontalTextPosition(SwingConstants.RIGHT);
                if (align.compareToIgnoreCase("Center") == 0)
                	autoUpdateCheckBox.setHorizontalTextPosition(SwingConstants.CENTER);
                
                align =  Utility.getElement("TextVerticalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Top") == 0)
                	autoUpdateCheckBox.setVerticalTextPosition(SwingConstants.TOP);
                if (align.compareToIgnoreCase("Bottom") == 0)
                	autoUpdateCheckBox.setVerticalTextPosition(SwingConstants.BOTTOM);
                if (align.compareToIgnoreCase("Center") == 0)
                	autoUpdateCheckBox.setVerticalTextPosition(SwingConstants.CENTER);
                
                htmlPane.add(autoUpdateCheckBox);
                if (toolTipText != null)
                	autoUpdateCheckBox.setToolTipText(toolTipText);
                autoUpdateCheckBox.setFont(font);
                autoUpdateCheckBox.setContentAreaFilled(false);
                autoUpdateCheckBox.setBorder(null);
                autoUpdateCheckBox.setBounds(xPos, yPos, wide, high);
                
                if (fieldHtml != null && fieldHtml.length() > 0)
                	autoUpdateCheckBox.setText("<html>" + fieldHtml + "</html>");
                
                //add an action listener that starts the auto updates if true and stops them if false
            	autoUpdateCheckBox.addActionListener(new java.awt.event.ActionListener() {
                    // Starts or stops auto update to match the box, then saves the state to
                    // AutoUpdate.cfg. If the write fails, the box and the running state are rolled
                    // back to adapter.autoUpdateActive and the failure is reported in the
                    // adapter's text output.
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                    	if (autoUpdateCheckBox.isSelected()) {
                    		adapter.startAutoUpdate();
                    		
                    	}
                    	else {
                    		adapter.stopAutoUpdate();
                    	}
                    	
                    	//save state to AutoUpdate.cfg
                    	
                    	String configXml = Utility.getXml("AutoUpdate.cfg");
                    	
                    	// For an existing file, only the tag holding the previous state is
                    	// rewritten. Checking the box turns the false tag into a true tag, and the
                    	// timestamp line is kept. A tag written with any other spacing or case
                    	// will not match, and the file is then saved unchanged.
                    	if (configXml != null && !configXml.isEmpty()) {
                    		
                    		configXml = configXml.replace("<autoUpdateActive>" + !autoUpdateCheckBox.isSelected() + "</autoUpdateActive>", 
                    				"<autoUpdateActive>" + autoUpdateCheckBox.isSelected() + "</autoUpdateActive>");

                    	}
                    	else {
                    		// With no file or an empty one, a new config is written using a fixed
                    		// starting timestamp and the current box state.
                    		configXml = "<timestampModifedFrom>1999-12-31 00:00:00.000</timestampModifedFrom>\r\n" +
                    					"<autoUpdateActive>" + autoUpdateCheckBox.isSelected() + "</autoUpdateActive>";
                    	}
                    	
						try {
							Utility.writeXml("AutoUpdate.cfg", configXml);
							// The adapter's flag changes only after a successful write, so it
							// always shows the last saved state, which the failure branch relies
							// on to roll back.
							adapter.autoUpdateActive = autoUpdateCheckBox.isSelected();
						} catch (IOException ex) {
							ex.printStackTrace();
							autoUpdateCheckBox.setSelected(adapter.autoUpdateActive);
							if (adapter.autoUpdateActive)
								adapter.startAutoUpdate();
							else
								adapter.stopAutoUpdate();
							adapter.addToText("Could not save AutoUpdate.cfg. " + ex.getMessage());
						}
                    	
                    }
            	});
            }
            else if (type.compareToIgnoreCase("ResetAutoUpdateButton") == 0) {
            	// Overwrites all of AutoUpdate.cfg with the fixed starting timestamp and the
            	// current auto-update state, and sets the adapter's timestamp to match. As the
            	// message says, the next update then imports items and customers changed since
            	// that timestamp. It reads autoUpdateCheckBox, so the template needs that control
            	// as well.
            	resetAutoUpdateButton = new JButton();
            	if (toolTipText != null)
            		resetAutoUpdateButton.setToolTipText(toolTipText);
                htmlPane.add(resetAutoUpdateButton);
                resetAutoUpdateButton.setFont(font);
                if (fieldHtml != null && fieldHtml.length() > 0)
                	resetAutoUpdateButton.setText("<html>" + fieldHtml + "</html>");
                resetAutoUpdateButton.setBounds(xPos, yPos, wide, high);
                
                resetAutoUpdateButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                    	String configXml = "<timestampModifedFrom>1999-12-31 00:00:00.000</timestampModifedFrom>\r\n" +
        						"<autoUpdateActive>" + autoUpdateCheckBox.isSelected() + "</autoUpdateActive>";
                    	
                    	try {
							Utility.writeXml("AutoUpdate.cfg", configXml);
							// The adapter's timestamp and flag are set only after the file is
							// written, so memory and file agree; on failure only a message is
							// shown.
							adapter.timestampModifedFrom = Timestamp.valueOf("1999-12-31 00:00:00.000");
							adapter.autoUpdateActive = autoUpdateCheckBox.isSelected();
							adapter.addToText("Auto update reset timestamp to 1999-12-31.\n" + 
									"The adapter will import Items/Customers modified or added from 1999-12-31.");
						} catch (IOException ex) {
							ex.printStackTrace();
							adapter.addToText("Could not save AutoUpdate.cfg. " + ex.getMessage());
						}                	
                    }
                });
            }
            else if (type.compareToIgnoreCase("UpdateCustomersCheckBox") == 0) {
                // Built like the pre-test checkbox; its state is sent to the adapter's
                // update-customers setting on exit.
                String imageName =  Utility.getElement("Image", thisControlXml);
                if (imageName != null && imageName.length() > 0) {
                	if (useLocalFile)
                		updateCustomersCheckBox = new JCheckBox(new ImageIcon(imageName));
                    String checkedImageName =  Utility.getElement("CheckedImage", thisControlXml);
                    if (checkedImageName != null && checkedImageName.length() > 0)
                        updateCustomersCheckBox.setSelectedIcon(new ImageIcon(checkedImageName));
                }
                else
                	updateCustomersCheckBox = new JCheckBox();
                
                String align =  Utility.getElement("TextHorizontalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Left") == 0)
                	updateCustomersCheckBox.setHorizontalTextPosition(SwingConstants.LEFT);
                if (align.compareToIgnoreCase("Right") == 0)
                	updateCustomersCheckBox.setHorizontalTextPosition(SwingConstants.RIGHT);
                if (align.compareToIgnoreCase("Center") == 0)
                	updateCustomersCheckBox.setHorizontalTextPosition(SwingConstants.CENTER);
                
                align =  Utility.getElement("TextVerticalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Top") == 0)
                	updateCustomersCheckBox.setVerticalTextPosition(SwingConstants.TOP);
                if (align.compareToIgnoreCase("Bottom") == 0)
                	updateCustomersCheckBox.setVerticalTextPosition(SwingConstants.BOTTOM);
                if (align.compareToIgnoreCase("Center") == 0)
                	updateCustomersCheckBox.setVerticalTextPosition(SwingConstants.CENTER);
                
                htmlPane.add(updateCustomersCheckBox);
                if (toolTipText != null)
                	updateCustomersCheckBox.setToolTipText(toolTipText);
                updateCustomersCheckBox.setFont(font);
                updateCustomersCheckBox.setContentAreaFilled(false);
                updateCustomersCheckBox.setBorder(null);
                updateCustomersCheckBox.setBounds(xPos, yPos, wide, high);
                
                if (fieldHtml != null && fieldHtml.length() > 0)
                	updateCustomersCheckBox.setText("<html>" + fieldHtml + "</html>");
            }
            else if (type.compareToIgnoreCase("USRadioButton") == 0) {
                // The country buttons differ only in which field they fill; each joins
                // countryButtonGroup so that selecting one clears the others.
                usRadioButton = new JRadioButton();
                
                String align =  Utility.getElement("TextHorizontalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Left") == 0)
                	usRadioButton.setHorizontalTextPosition(SwingConstants.LEFT);
                if (align.compareToIgnoreCase("Right") == 0)
                	usRadioButton.setHorizontalTextPosition(SwingConstants.RIGHT);
                if (align.compareToIgnoreCase("Center") == 0)
                	usRadioButton.setHorizontalTextPosition(SwingConstants.CENTER);
                
                align =  Utility.getElement("TextVerticalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Top") == 0)
                	usRadioButton.setVerticalTextPosition(SwingConstants.TOP);
                if (align.compareToIgnoreCase("Bottom") == 0)
                	usRadioButton.setVerticalTextPosition(SwingConstants.BOTTOM);
                if (align.compareToIgnoreCase("Center") == 0)
                	usRadioButton.setVerticalTextPosition(SwingConstants.CENTER);
                
                countryButtonGroup.add(usRadioButton);
                htmlPane.add(usRadioButton);
                usRadioButton.setFont(font);
                usRadioButton.setContentAreaFilled(false);
                usRadioButton.setBorder(null);
                
                if (fieldHtml != null && fieldHtml.length() > 0)
                	usRadioButton.setText("<html>" + fieldHtml + "</html>");
                
                usRadioButton.setBounds(xPos, yPos, wide, high);
            }
            else if (type.compareToIgnoreCase("CanadianRadioButton") == 0) {
                // Selected at load when the country code is CA, and saved as CA.
                canadaRadioButton = new JRadioButton();
                
                String align =  Utility.getElement("TextHorizontalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Left") == 0)
                	canadaRadioButton.setHorizontalTextPosition(SwingConstants.LEFT);
                if (align.compareToIgnoreCase("Right") == 0)
                	canadaRadioButton.setHorizontalTextPosition(SwingConstants.RIGHT);
                if (align.compareToIgnoreCase("Center") == 0)
                	canadaRadioButton.setHorizontalTextPosition(SwingConstants.CENTER);
                
                align =  Utility.getElement("TextVerticalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Top") == 0)
                	canadaRadioButton.setVerticalTextPosition(SwingConstants.TOP);
                if (align.compareToIgnoreCase("Bottom") == 0)
                	canadaRadioButton.setVerticalTextPosition(SwingConstants.BOTTOM);
                if (align.compareToIgnoreCase("Center") == 0)
                	canadaRadioButton.setVerticalTextPosition(SwingConstants.CENTER);
                
                countryButtonGroup.add(canadaRadioButton);
                htmlPane.add(canadaRadioButton);
                canadaRadioButton.setFont(font);
                canadaRadioButton.setContentAreaFilled(false);
                canadaRadioButton.setBorder(null);
                
                if (fieldHtml != null && fieldHtml.length() > 0)
                	canadaRadioButton.setText("<html>" + fieldHtml + "</html>");
                
                canadaRadioButton.setBounds(xPos, yPos, wide, high);
            }
            else if (type.compareToIgnoreCase("Canadian7RadioButton") == 0) {
                // Selected at load when the country code is CA7, and saved as CA7.
                canada7RadioButton = new JRadioButton();
                
                String align =  Utility.getElement("TextHorizontalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Left") == 0)
                	canada7RadioButton.setHorizontalTextPosition(SwingConstants.LEFT);
                if (align.compareToIgnoreCase("Right") == 0)
                	canada7RadioButton.setHorizontalTextPosition(SwingConstants.RIGHT);
                if (align.compareToIgnoreCase("Center") == 0)
                	canada7RadioButton.setHorizontalTextPosition(SwingConstants.CENTER);
                
                align =  Utility.getElement("TextVerticalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Top") == 0)
                	canada7RadioButton.setVerticalTextPosition(SwingConstants.TOP);
                if (align.compareToIgnoreCase("Bottom") == 0)
                	canada7RadioButton.setVerticalTextPosition(SwingConstants.BOTTOM);
                if (align.compareToIgnoreCase("Center") == 0)
                	canada7RadioButton.setVerticalTextPosition(SwingConstants.CENTER);
                
                countryButtonGroup.add(canada7RadioButton);
                htmlPane.add(canada7RadioButton);
                canada7RadioButton.setFont(font);
                canada7RadioButton.setContentAreaFilled(false);
                canada7RadioButton.setBorder(null);
                
                if (fieldHtml != null && fieldHtml.length() > 0)
                	canada7RadioButton.setText("<html>" + fieldHtml + "</html>");
                
                canada7RadioButton.setBounds(xPos, yPos, wide, high);
            }
            else if (type.compareToIgnoreCase("UKRadioButton") == 0) {
                // Selected at load when the country code is UK, and saved as UK.
                ukRadioButton = new JRadioButton();
                
                String align =  Utility.getElement("TextHorizontalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Left") == 0)
                	ukRadioButton.setHorizontalTextPosition(SwingConstants.LEFT);
                if (align.compareToIgnoreCase("Right") == 0)
                	ukRadioButton.setHorizontalTextPosition(SwingConstants.RIGHT);
                if (align.compareToIgnoreCase("Center") == 0)
                	ukRadioButton.setHorizontalTextPosition(SwingConstants.CENTER);
                
                align =  Utility.getElement("TextVerticalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Top") == 0)
                	ukRadioButton.setVerticalTextPosition(SwingConstants.TOP);
                if (align.compareToIgnoreCase("Bottom") == 0)
                	ukRadioButton.setVerticalTextPosition(SwingConstants.BOTTOM);
                if (align.compareToIgnoreCase("Center") == 0)
                	ukRadioButton.setVerticalTextPosition(SwingConstants.CENTER);
                
                countryButtonGroup.add(ukRadioButton);
                htmlPane.add(ukRadioButton);
                ukRadioButton.setFont(font);
                ukRadioButton.setContentAreaFilled(false);
                ukRadioButton.setBorder(null);
                
                if (fieldHtml != null && fieldHtml.length() > 0)
                	ukRadioButton.setText("<html>" + fieldHtml + "</html>");
                
                ukRadioButton.setBounds(xPos, yPos, wide, high);
            }
            else if (type.compareToIgnoreCase("UK7RadioButton") == 0) {
                // Selected at load when the country code is UK7, and saved as UK7.
                uk7RadioButton = new JRadioButton();
                
                String align =  Utility.getElement("TextHorizontalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Left") == 0)
                	uk7RadioButton.setHorizontalTextPosition(SwingConstants.LEFT);
                if (align.compareToIgnoreCase("Right") == 0)
                	uk7RadioButton.setHorizontalTextPosition(SwingConstants.RIGHT);
                if (align.compareToIgnoreCase("Center") == 0)
                	uk7RadioButton.setHorizontalTextPosition(SwingConstants.CENTER);
                
                align =  Utility.getElement("TextVerticalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Top") == 0)
                	uk7RadioButton.setVerticalTextPosition(SwingConstants.TOP);
                if (align.compareToIgnoreCase("Bottom") == 0)
                	uk7RadioButton.setVerticalTextPosition(SwingConstants.BOTTOM);
                if (align.compareToIgnoreCase("Center") == 0)
                	uk7RadioButton.setVerticalTextPosition(SwingConstants.CENTER);
                
                countryButtonGroup.add(uk7RadioButton);
                htmlPane.add(uk7RadioButton);
                uk7RadioButton.setFont(font);
                uk7RadioButton.setContentAreaFilled(false);
                uk7RadioButton.setBorder(null);
                
                if (fieldHtml != null && fieldHtml.length() > 0)
                	uk7RadioButton.setText("<html>" + fieldHtml + "</html>");
                
                uk7RadioButton.setBounds(xPos, yPos, wide, high);
            }
            else if (type.compareToIgnoreCase("CompanySitesTable") == 0) {
                // The table is given this dialog and the adapter's logger. It is wrapped in a
                // scroll pane, and the scroll pane is what gets added and positioned. The model is
                // made before loadCompanySitesTableFields applies row height, column widths and
                // header colour.
                companySitesTable = new CompanySitesTable(this);
                companySitesTable.logger = adapter.logger;
                sitesScrollPane = new JScrollPane(companySitesTable);
                htmlPane.add(sitesScrollPane);
                if (toolTipText != null)
                	companySitesTable.setToolTipText(toolTipText);
                companySitesTable.setFont(font);
                sitesScrollPane.setBounds(xPos, yPos, wide, high);
                companySitesTable.makeModel();
                companySitesTable.repaint();
                
                loadCompanySitesTableFields(thisControlXml);
            }
            
            //These are not in an if/else structure because they cannot be attached to the htmlPane
            if (type.compareToIgnoreCase("RemoveSiteButton") == 0) {
                // Built but not added to htmlPane. It is handed to the table only if the table
                // already exists, so the template must list CompanySitesTable before this control.
                String imageName =  Utility.getElement("Image", thisControlXml);
                if (imageName != null && imageName.length() > 0) {
                	if (useLocalFile)
                		removeSiteButton = new JButton(new ImageIcon(imageName));
                }
                else
                	removeSiteButton = new JButton();
                
                if (toolTipText != null)
                	removeSiteButton.setToolTipText(toolTipText);
                removeSiteButton.setFont(font);
                if (fieldHtml != null && fieldHtml.length() > 0)
                	removeSiteButton.setText("<html>" + fieldHtml + "</html>");
                removeSiteButton.setBounds(xPos, yPos, wide, high);
                
                removeSiteButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        // Removes the row selected in the table; see removeCompanySite for what is
                        // cleared afterwards.
                        removeCompanySite();
                    }
                });
                
                if (companySitesTable != null)
                	companySitesTable.setRemoveButton(removeSiteButton);
            }
            
            if (type.compareToIgnoreCase("CompanyPathButton") == 0) {
                // Like the remove button, it is not added to htmlPane and reaches the table only
                // if CompanySitesTable appears earlier in the template.
                String imageName =  Utility.getElement("Image", thisControlXml);
                if (imageName != null && imageName.length() > 0) {
                	if (useLocalFile)
                		pathButton = new JButton(new ImageIcon(imageName));
                }
                else
                	pathButton = new JButton();
                
                if (toolTipText != null)
                	pathButton.setToolTipText(toolTipText);
                pathButton.setFont(font);
                if (fieldHtml != null && fieldHtml.length() > 0)
                	pathButton.setText("<html>" + fieldHtml + "</html>");
                pathButton.setBounds(xPos, yPos, wide, high);
                
                pathButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        // Opens the file chooser for the selected row's company file.
                        getCompanyPath();
                    }
                });
                
                if (companySitesTable != null)
                	companySitesTable.setPathButton(pathButton);
            }
            
            //These are attached to htmlPane
            if (type.compareToIgnoreCase("AddNewSiteButton") == 0) {
                // Added to htmlPane directly; clicking it appends and starts editing a blank site.
                String imageName =  Utility.getElement("Image", thisControlXml);
                if (imageName != null && imageName.length() > 0) {
                	if (useLocalFile)
                		addNewSiteButton = new JButton(new ImageIcon(imageName));
                }
                else
                    addNewSiteButton = new JButton();
                
                if (toolTipText != null)
                	addNewSiteButton.setToolTipText(toolTipText);
                htmlPane.add(addNewSiteButton);
                addNewSiteButton.setFont(font);
                if (fieldHtml != null && fieldHtml.length() > 0)
                	addNewSiteButton.setText("<html>" + fieldHtml + "</html>");
                addNewSiteButton.setBounds(xPos, yPos, wide, high);
                
                addNewSiteButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        addCompanySite();
                    }
                });
            }
            else if (type.compareToIgnoreCase("SelectedSite") == 0) {
                // Read-only display of the selected site's name, set by selection changes,
                // browsing and loading.
                selectedSite = new JTextField();
                htmlPane.add(selectedSite);
                if (toolTipText != null)
                	selectedSite.setToolTipText(toolTipText);
                selectedSite.setFont(font);
                selectedSite.setBorder(null);
                selectedSite.setBounds(xPos, yPos, wide, high);
                selectedSite.setEditable(false);
            }
            else if (type.compareToIgnoreCase("InventorySite") == 0) {
	            // Read-only display of the selected site's itemSite value.
	            inventorySite = new JTextField();
	            htmlPane.add(inventorySite);
	            if (toolTipText != null)
	            	inventorySite.setToolTipText(toolTipText);
	            inventorySite.setFont(font);
	            inventorySite.setBorder(null);
	            inventorySite.setBounds(xPos, yPos, wide, high);
	            inventorySite.setEditable(false);
            }
            else if (type.compareToIgnoreCase("SelectedPath") == 0) {
                // Read-only display of the selected site's path, which mirrors companyPath.
                selectedPath = new JTextField();
                htmlPane.add(selectedPath);
                if (toolTipText != null)
                	selectedPath.setToolTipText(toolTipText);
                selectedPath.setFont(font);
                selectedPath.setBorder(null);
                selectedPath.setBounds(xPos, yPos, wide, high);
                selectedPath.setEditable(false);
            }
            else if (type.compareToIgnoreCase("AdjustmentsAccount") == 0) {
                // An editable account name, filled by loadScreenElements and sent to the adapter
                // on exit.
                adjustmentsAccount = new JTextField();
                htmlPane.add(adjustmentsAccount);
                if (toolTipText != null)
                	adjustmentsAccount.setToolTipText(toolTipText);
                adjustmentsAccount.setFont(font);
                adjustmentsAccount.setBorder(null);
                adjustmentsAccount.setBounds(xPos, yPos, wide, high);

                // Selecting all text on focus lets a typed value replace the old one. The call is
                // deferred with invokeLater so it runs after the focus event's own handling, which
                // could otherwise reset the selection.
                adjustmentsAccount.addFocusListener(new java.awt.event.FocusAdapter() {
                    public void focusGained(java.awt.event.FocusEvent evt) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                adjustmentsAccount.selectAll();
                            }
                        });
                    }
                });
            }
            else if (type.compareToIgnoreCase("NewItemAssetAccount") == 0) {
                // Editable asset account for new items, saved through saveAssetAccount on exit,
                // with the same select-all-on-focus behaviour.
                newItemAssetAccountEdit = new JTextField();
                htmlPane.add(newItemAssetAccountEdit);
                if (toolTipText != null)
                	newItemAssetAccountEdit.setToolTipText(toolTipText);
                newItemAssetAccountEdit.setFont(font);
                newItemAssetAccountEdit.setBorder(null);
                newItemAssetAccountEdit.setBounds(xPos, yPos, wide, high);

                newItemAssetAccountEdit.addFocusListener(new java.awt.event.FocusAdapter() {
                    public void focusGained(java.awt.event.FocusEvent evt) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                newItemAssetAccountEdit.selectAll();
                            }
                        });
                    }
                });
            }
            else if (type.compareToIgnoreCase("NewItemCOGSAccount") == 0) {
                // Editable cost-of-goods account for new items, saved through saveCOGSAccount on
                // exit, with the same select-all-on-focus behaviour.
                newItemCOGSAccountEdit = new JTextField();
                htmlPane.add(newItemCOGSAccountEdit);
                if (toolTipText != null)
                	newItemCOGSAccountEdit.setToolTipText(toolTipText);
                newItemCOGSAccountEdit.setFont(font);
                newItemCOGSAccountEdit.setBorder(null);
                newItemCOGSAccountEdit.setBounds(xPos, yPos, wide, high);

                newItemCOGSAccountEdit.addFocusListener(new java.awt.event.FocusAdapter() {
                    public void focusGained(java.awt.event.FocusEvent evt) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                newItemCOGSAccountEdit.selectAll();
                            }
                        });
                    }
                });
            }
            else if (type.compareToIgnoreCase("UseFullNameButton") == 0) {
                // When selected, saveConfiguration sets adapter.usesFullName to true; selecting
                // its partner sets it to false.
                fullNameButton = new JRadioButton();
                
                String align =  Utility.getElement("TextHorizontalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Left") == 0)
                	fullNameButton.setHorizontalTextPosition(SwingConstants.LEFT);
                if (align.compareToIgnoreCase("Right") == 0)
                	fullNameButton.setHorizontalTextPosition(SwingConstants.RIGHT);
                if (align.compareToIgnoreCase("Center") == 0)
                	fullNameButton.setHorizontalTextPosition(SwingConstants.CENTER);
                
                align =  Utility.getElement("TextVerticalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Top") == 0)
                	fullNameButton.setVerticalTextPosition(SwingConstants.TOP);
                if (align.compareToIgnoreCase("Bottom") == 0)
                	fullNameButton.setVerticalTextPosition(SwingConstants.BOTTOM);
                if (align.compareToIgnoreCase("Center") == 0)
                	fullNameButton.setVerticalTextPosition(SwingConstants.CENTER);
                
                itemIdButtonGroup.add(fullNameButton);
                htmlPane.add(fullNameButton);
                fullNameButton.setFont(font);
                fullNameButton.setContentAreaFilled(false);
                fullNameButton.setBorder(null);
                
                if (fieldHtml != null && fieldHtml.length() > 0)
                	fullNameButton.setText("<html>" + fieldHtml + "</html>");
                
                fullNameButton.setBounds(xPos, yPos, wide, high);
            }
            else if (type.compareToIgnoreCase("UseNameButton") == 0) {
                // Partner of the full-name button in itemIdButtonGroup; it is never read when
                // saving, since the full-name button's state decides.
                nameButton = new JRadioButton();
                
                String align =  Utility.getElement("TextHorizontalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Left") == 0)
                	nameButton.setHorizontalTextPosition(SwingConstants.LEFT);
                if (align.compareToIgnoreCase("Right") == 0)
                	nameButton.setHorizontalTextPosition(SwingConstants.RIGHT);
                if (align.compareToIgnoreCase("Center") == 0)
                	nameButton.setHorizontalTextPosition(SwingConstants.CENTER);
                
                align =  Utility.getElement("TextVerticalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Top") == 0)
                	nameButton.setVerticalTextPosition(SwingConstants.TOP);
                if (align.compareToIgnoreCase("Bottom") == 0)
                	nameButton.setVerticalTextPosition(SwingConstants.BOTTOM);
                if (align.compareToIgnoreCase("Center") == 0)
                	nameButton.setVerticalTextPosition(SwingConstants.CENTER);
                
                itemIdButtonGroup.add(nameButton);
                htmlPane.add(nameButton);
                nameButton.setFont(font);
                nameButton.setContentAreaFilled(false);
                nameButton.setBorder(null);
                
                if (fieldHtml != null && fieldHtml.length() > 0)
                	nameButton.setText("<html>" + fieldHtml + "</html>");
                
                nameButton.setBounds(xPos, yPos, wide, high);
            }
            else if (type.compareToIgnoreCase("YesInvoiceNumberButton") == 0) {
                // When selected, saveConfiguration sets adapter.useInvoiceNumber to true.
                yesInvoiceButton = new JRadioButton();
                
                String align =  Utility.getElement("TextHorizontalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Left") == 0)
                	yesInvoiceButton.setHorizontalTextPosition(SwingConstants.LEFT);
                if (align.compareToIgnoreCase("Right") == 0)
                	yesInvoiceButton.setHorizontalTextPosition(SwingConstants.RIGHT);
                if (align.compareToIgnoreCase("Center") == 0)
                	yesInvoiceButton.setHorizontalTextPosition(SwingConstants.CENTER);
                
                align =  Utility.getElement("TextVerticalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Top") == 0)
                	yesInvoiceButton.setVerticalTextPosition(SwingConstants.TOP);
                if (align.compareToIgnoreCase("Bottom") == 0)
                	yesInvoiceButton.setVerticalTextPosition(SwingConstants.BOTTOM);
                if (align.compareToIgnoreCase("Center") == 0)
                	yesInvoiceButton.setVerticalTextPosition(SwingConstants.CENTER);
                
                invoiceNumberButtonGroup.add(yesInvoiceButton);
                htmlPane.add(yesInvoiceButton);
                yesInvoiceButton.setFont(font);
                yesInvoiceButton.setContentAreaFilled(false);
                yesInvoiceButton.setBorder(null);
                
                if (fieldHtml != null && fieldHtml.length() > 0)
                	yesInvoiceButton.setText("<html>" + fieldHtml + "</html>");
                
                yesInvoiceButton.setBounds(xPos, yPos, wide, high);
            }
            else if (type.compareToIgnoreCase("NoInvoiceNumberButton") == 0) {
                // Partner of the yes invoice button; selecting it makes the save store false.
                noInvoiceButton = new JRadioButton();
                
                String align =  Utility.getElement("TextHorizontalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Left") == 0)
                	noInvoiceButton.setHorizontalTextPosition(SwingConstants.LEFT);
                if (align.compareToIgnoreCase("Right") == 0)
                	noInvoiceButton.setHorizontalTextPosition(SwingConstants.RIGHT);
                if (align.compareToIgnoreCase("Center") == 0)
                	noInvoiceButton.setHorizontalTextPosition(SwingConstants.CENTER);
                
                align =  Utility.getElement("TextVerticalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Top") == 0)
                	noInvoiceButton.setVerticalTextPosition(SwingConstants.TOP);
                if (align.compareToIgnoreCase("Bottom") == 0)
                	noInvoiceButton.setVerticalTextPosition(SwingConstants.BOTTOM);
                if (align.compareToIgnoreCase("Center") == 0)
                	noInvoiceButton.setVerticalTextPosition(SwingConstants.CENTER);
                
                invoiceNumberButtonGroup.add(noInvoiceButton);
                htmlPane.add(noInvoiceButton);
                noInvoiceButton.setFont(font);
                noInvoiceButton.setContentAreaFilled(false);
                noInvoiceButton.setBorder(null);
                
                if (fieldHtml != null && fieldHtml.length() > 0)
                	noInvoiceButton.setText("<html>" + fieldHtml + "</html>");
                
                noInvoiceButton.setBounds(xPos, yPos, wide, high);
            }
            else if (type.compareToIgnoreCase("YesPaymentItemButton") == 0) {
                // When selected, saveConfiguration sets adapter.usePaymentItems to true.
                yesPaymentButton = new JRadioButton();
                
                String align =  Utility.getElement("TextHorizontalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Left") == 0)
                	yesPaymentButton.setHorizontalTextPosition(SwingConstants.LEFT);
                if (align.compareToIgnoreCase("Right") == 0)
                	yesPaymentButton.setHorizontalTextPosition(SwingConstants.RIGHT);
                if (align.compareToIgnoreCase("Center") == 0)
                	yesPaymentButton.setHorizontalTextPosition(SwingConstants.CENTER);
                
                align =  Utility.getElement("TextVerticalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Top") == 0)
                	yesPaymentButton.setVerticalTextPosition(SwingConstants.TOP);
                if (align.compareToIgnoreCase("Bottom") == 0)
                	yesPaymentButton.setVerticalTextPosition(SwingConstants.BOTTOM);
                if (align.compareToIgnoreCase("Center") == 0)
                	yesPaymentButton.setVerticalTextPosition(SwingConstants.CENTER);
                
                paymentItemButtonGroup.add(yesPaymentButton);
                htmlPane.add(yesPaymentButton);
                yesPaymentButton.setFont(font);
                yesPaymentButton.setContentAreaFilled(false);
                yesPaymentButton.setBorder(null);
                
                if (fieldHtml != null && fieldHtml.length() > 0)
                	yesPaymentButton.setText("<html>" + fieldHtml + "</html>");
                
                yesPaymentButton.setBounds(xPos, yPos, wide, high);
            }
            else if (type.compareToIgnoreCase("NoPaymentItemButton") == 0) {
                // Partner of the yes payment button; selecting it makes the save store false.
                noPaymentButton = new JRadioButton();
                
                String align =  Utility.getElement("TextHorizontalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Left") == 0)
                	noPaymentButton.setHorizontalTextPosition(SwingConstants.LEFT);
                if (align.compareToIgnoreCase("Right") == 0)
                	noPaymentButton.setHorizontalTextPosition(SwingConstants.RIGHT);
                if (align.compareToIgnoreCase("Center") == 0)
                	noPaymentButton.setHorizontalTextPosition(SwingConstants.CENTER);
                
                align =  Utility.getElement("TextVerticalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Top") == 0)
                	noPaymentButton.setVerticalTextPosition(SwingConstants.TOP);
                if (align.compareToIgnoreCase("Bottom") == 0)
                	noPaymentButton.setVerticalTextPosition(SwingConstants.BOTTOM);
                if (align.compareToIgnoreCase("Center") == 0)
                	noPaymentButton.setVerticalTextPosition(SwingConstants.CENTER);
                
                paymentItemButtonGroup.add(noPaymentButton);
                htmlPane.add(noPaymentButton);
                noPaymentButton.setFont(font);
                noPaymentButton.setContentAreaFilled(false);
                noPaymentButton.setBorder(null);
                
                if (fieldHtml != null && fieldHtml.length() > 0)
                	noPaymentButton.setText("<html>" + fieldHtml + "</html>");
                
                noPaymentButton.setBounds(xPos, yPos, wide, high);
            }
            else if (type.compareToIgnoreCase("DebugButton") == 0) {
                // Runs one configuration load in debug mode; see debugConnection.
                String imageName =  Utility.getElement("Image", thisControlXml);
                if (imageName != null && imageName.length() > 0) {
                	if (useLocalFile)
                		debugButton = new JButton(new ImageIcon(imageName));
                }
                else
                	debugButton = new JButton();
                htmlPane.add(debugButton);
                
                if (toolTipText != null)
                	debugButton.setToolTipText(toolTipText);
                
                debugButton.setFont(font);
                if (fieldHtml != null && fieldHtml.length() > 0)
                	debugButton.setText("<html>" + fieldHtml + "</html>");
                debugButton.setBounds(xPos, yPos, wide, high);
                
                debugButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        debugConnection();
                    }
                });
            }
            else if (type.compareToIgnoreCase("ExitButton") == 0) {
                // The only way out that saves. Clicking it stores every setting, disposes the
                // dialog and reloads the adapter.
                String imageName =  Utility.getElement("Image", thisControlXml);
                if (imageName != null && imageName.length() > 0) {
                	if (useLocalFile)
                		exitButton = new JButton(new ImageIcon(imageName));
                }
                else
                	exitButton = new JButton();
                
                htmlPane.add(exitButton);
                
                if (toolTipText != null)
                	exitButton.setToolTipText(toolTipText);
                
                exitButton.setFont(font);
                if (fieldHtml != null && fieldHtml.length() > 0)
                	exitButton.setText("<html>" + fieldHtml + "</html>");
                exitButton.setBounds(xPos, yPos, wide, high);
                
                exitButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        saveConfiguration();
                    }
                });
            }
            else if (type.compareToIgnoreCase("Label") == 0) {
                // Static text placed over the HTML page. It is not kept in a field, so nothing
                // reads it later.
                JLabel label = new JLabel();
                htmlPane.add(label);
                
                if (toolTipText != null)
                	label.setToolTipText(toolTipText);
                
                label.setFont(font);
                label.setBorder(null);
                label.setBounds(xPos, yPos, wide, high);
                
                if (fieldHtml != null && fieldHtml.length() > 0)
                	label.setText("<html>" + fieldHtml + "</html>");
            }
        }
    }
    
    /**
     * Debug mode is on only around this single loadConfiguration call and is switched off straight
     * afterwards.
     */
    private void debugConnection() {
    	adapter.setDebug(true);
        adapter.loadConfiguration("");
        adapter.setDebug(false);
    }
    
    /**
     * Copies every control back into the adapter, drops blank sites, saves, closes and reloads. It
     * uses companySitesTable without a null check, so the template must create the table.
     */
    private void saveConfiguration() {
        // Ending an active cell edit commits a value that was typed but not confirmed into its
        // Site, before blank sites are pruned and the list is saved.
        if (companySitesTable.isEditing())
            companySitesTable.getCellEditor().stopCellEditing();
        
        //Warn when no company path is set.
        if (companyPath == null || companyPath.trim().isEmpty()) {
        	JOptionPane.showMessageDialog(this, "There is no QB company file selected.", "Setup Incomplete",
        			JOptionPane.WARNING_MESSAGE);
        	companyPath = "";
        }
        
        adapter.saveCompanyPath(companyPath);

        // Each setting is sent only when its control exists, so a control missing from the
        // template leaves the adapter's value as it was.
        if (adjustmentsAccount != null)
        	adapter.saveAdjustmentAccount(adjustmentsAccount.getText());
        
        if (newItemAssetAccountEdit != null)
        	adapter.saveAssetAccount(newItemAssetAccountEdit.getText());
        
        if (newItemCOGSAccountEdit != null)
        	adapter.saveCOGSAccount(newItemCOGSAccountEdit.getText());
        
        if (preTestCheckBox != null)
        	adapter.savePretest(!preTestCheckBox.isSelected());
        
        if (updateCustomersCheckBox != null)
        	adapter.saveUpdateQbCustomers(updateCustomersCheckBox.isSelected());

        
        // The flag is taken from the full-name button alone; if that button is missing,
        // adapter.usesFullName is left unchanged.
        if (fullNameButton != null) {
            if (fullNameButton.isSelected())
                adapter.usesFullName = true;
            else
                adapter.usesFullName = false;
        }
        
        if (yesInvoiceButton != null) {
            if (yesInvoiceButton.isSelected())
                adapter.useInvoiceNumber = true;
            else
                adapter.useInvoiceNumber = false;
        }
        
        if (yesPaymentButton != null) {
            if (yesPaymentButton.isSelected())
                adapter.usePaymentItems = true;
            else
                adapter.usePaymentItems = false;
        }
        
        // US selected, or no country button selected, both store an empty code. The group makes at
        // most one button true, so the order of the checks does not matter.
        String country = "";
        if (canadaRadioButton != null && canadaRadioButton.isSelected())
            country = "CA";
        else if (canada7RadioButton != null && canada7RadioButton.isSelected())
            country = "CA7";
        else if (ukRadioButton != null && ukRadioButton.isSelected())
            country = "UK";
        else if (uk7RadioButton != null && uk7RadioButton.isSelected())
            country = "UK7";
        adapter.saveCountryCode(country);
        
        // Drops sites whose name and path are both empty, and keeps a site that has either one.
        // The i-- makes the loop check the element that moved into slot i. For [A, blank, blank,
        // B], both blanks go and A and B stay.
        for (int i=0; i<adapter.sitesList.size(); i++) {
            Site thisSite = adapter.sitesList.get(i);
            if (thisSite.name.isEmpty() && thisSite.path.isEmpty()) {
                adapter.sitesList.remove(i);
                i--;
            }
        }
            
        // The sites and settings are saved before the dialog is disposed. The reload comes last so
        // the adapter picks up what was just written.
        adapter.saveConfiguration();
        
        dispose();
        
        adapter.loadConfiguration("");
    }
    
    /**
     * Builds only the empty frame, with no adapter and no template, so no controls are created.
     */
    public ApQbConfig() {
        initComponents();
    }

    /**
     * Creates mainPanel and htmlPane, which loadFields needs, so it must run first. The 500-pixel
     * sizes are placeholders that loadFields replaces with the template size. The dialog has no
     * title bar, so it is closed with its own buttons.
     */
    private void initComponents() {
        mainPanel = new JPanel();
        htmlPane = new JEditorPane();
        
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
        setUndecorated(true);
        mainPanel.setMinimumSize(new Dimension(500, 400));
        mainPanel.setPreferredSize(new Dimension(500, 500));
        mainPanel.setLayout(new BorderLayout());
        
        htmlPane.setEditable(false);
        htmlPane.setPreferredSize(new Dimension(500, 400));
        mainPanel.add(htmlPane, BorderLayout.CENTER);
        
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        
        pack();
    }

    /**
     * Disposes the dialog without saving any settings.
     */
    private void exitForm(WindowEvent evt) {
        dispose();
    }
    
    /**
     * Also just disposes the dialog; nothing is saved.
     */
    private void jDialog1formWindowClosed(WindowEvent evt) {
        dispose();
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The empty dialog is created and shown on the Swing event thread, as Swing requires.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new ApQbConfig().setVisible(true);
            }
        });
    }
    
    /**
     * Scrolls sitesScrollPane so a rectangle just past the last table row is in view. row equals
     * the list size, which is one past the last valid index. The cell rectangle is moved down by
     * its own height, and if the viewport already contains it nothing is scrolled.
     */
    public void scrollToBottom() {
        // Row and column.
        int col = 0;
        int row = companySitesTable.viewList.size();
        
        // Get bounds of the cell.
        Rectangle cellrect = companySitesTable.getCellRect(row, col, true);
        
        // Store cell hight.
        int cellhigh = (int) Math.round(cellrect.getHeight());
        
        // Adjust a bit, so the particular row appears to be at the bottom.
        cellrect.y += cellhigh;
        
        // Component showing the table on present display.
        Rectangle viewrect = sitesScrollPane.getViewport().getViewRect();
        
        // Check if we're already seeing it, so no need to scroll.
        if ( viewrect.contains(cellrect) )
            return;
        
        // We're not seeing the row on display. Scroll present viewport.
        // Get union of present display and row rectangle.
        Rectangle union = viewrect.union(cellrect);
        
        // Compute new X and Y.
        int x = (int) (union.getX() + union.getWidth() - viewrect.getWidth() );
        // The viewport is moved so its bottom lines up with the bottom of the union, plus one more
        // cell height. For a 200-pixel-high viewport at y 0 and a 20-pixel cell moved down to y
        // 420, the union spans 0 to 440, so y = 0 + 440 - 200 + 20 = 260.
        int y = (int) (union.getY() + union.getHeight() - viewrect.getHeight() ) + cellhigh;
        
        // Change scroll bar position.
        sitesScrollPane.getViewport().setViewPosition(new Point(x, y));
    }
    
    /**
     * Chooser filter that shows folders so the user can move between them, and files whose path
     * ends in ".qbw" in any case, so "Books.QBW" is listed.
     */
    class CompanyFileFilter extends javax.swing.filechooser.FileFilter {
        
        //Accept folders and QB company files.
        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            }
            
            String path = f.getAbsolutePath();
            // Compares the last four characters of the absolute path, ignoring case.
            return (path.substring(path.length()-4)).compareToIgnoreCase(".qbw") == 0;
        }
        
        //The description of this filter
        public String getDescription() {
            return "QB company files";
        }
    }
    
    /**
     * Root panel that holds htmlPane and, when the template defines one, the configured border.
     */
    public JPanel mainPanel;
    /**
     * Shows the template as HTML and is the parent of most of the controls built in loadFields.
     */
    private JEditorPane htmlPane;
}
