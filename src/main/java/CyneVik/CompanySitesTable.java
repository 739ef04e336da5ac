/*
 * Shows a list of Site records as an editable five-column Swing table: site name, inventory site
 * name, a path button, company path and a remove button. The inner model reads and writes the
 * table's viewList directly, so the list is the only data store, and changes to it show only after
 * a model event such as the fireTableDataChanged in setCellFocus. Setup runs in order: construct,
 * makeModel to create the model and capture its columns, set the two shared buttons, then
 * setColumns to install the button renderers, editors and widths. Row and column selection changes
 * are forwarded to ApQbConfig.siteTableSelectionChanged. Scrolling to the bottom is handed back to
 * ApQbConfig after a short delay on a separate thread.
 */
package CyneVik;

import ApAdapterLive.ApAdapterLogger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

public class CompanySitesTable extends JTable {

    /**
     * Written to only by CellSelect and ScrollSleep when their sleep is interrupted; this class
     * never assigns it.
     */
    public ApAdapterLogger logger;
    /**
     * Backing list of rows; the model reads and writes these Site objects in place, and a null
     * list reads as zero rows.
     */
    ArrayList<Site> viewList = null;
    CompanySitesModel model = null;
    JButton pathButton = null;
    JButton removeButton = null;
    /**
     * columns keeps each TableColumn captured in makeModel, so removeColumn can hide a column and
     * addColumn can later put the same object back; position holds -1 until setColumns fills it
     * with identity indexes.
     */
    TableColumn[] columns = null;
    int[] position = null;
    ApQbConfig program = null;

    /**
     * columnCount is also the model's column count; ColumnWidths gives preferred widths by column
     * index and needs at least as many entries as there are shown columns, since setColumns reads
     * one per column.
     */
    int columnCount = 5;
    int[] ColumnWidths = {150, 150, 105, 460, 105};
    Color headerBackgroundColor = new Color(240, 240, 240);

    private static final int DefaultRowHeight = 20;

    public CompanySitesTable(ApQbConfig program) {
        super();
        this.program = program;
        columns = new TableColumn[columnCount];
        position = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            columns[i] = null;
            position[i] = -1;
        }
        setRowHeight(DefaultRowHeight);
        // Turn off JTable's auto resize so that JScrollPane will show a horizontal
        // scroll bar.
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // One listener watches both the row selection model and the column selection model, so a
        // change in either reaches tableSelectionChanged.
        SelectionListener listener = new SelectionListener(this);
        getSelectionModel().addListSelectionListener(listener);
        getColumnModel().getSelectionModel().
                addListSelectionListener(listener);
        // When a keystroke starts editing, the editor component takes keyboard focus instead of
        // the table keeping it.
        this.setSurrendersFocusOnKeystroke(true);
    }

    public void setTableRowHeight(int rowHeight) {
        setRowHeight(rowHeight);
    }

    /**
     * Only stores the array; the widths take effect at the next setColumns call.
     */
    public void setTableColumnWidth(int[] colWidths) {
        ColumnWidths = colWidths;
    }

    /**
     * Also sets a bold 12-point Arial header font, whatever colour is passed.
     */
    public void setHeaderBackgroundColor(Color headerColor) {
        this.headerBackgroundColor = headerColor;
        JTableHeader header = this.getTableHeader();
        // Change the text and background color.
        header.setBackground(headerBackgroundColor);
        Font font = new Font("Arial", Font.BOLD, 12);
        header.setFont(font);
    }

    /**
     * The new selection reaches tableSelectionChanged through the selection listener.
     */
    public void selectFirstRow() {
        int row = 0;
        selectionModel.clearSelection();
        selectionModel.setSelectionInterval(row, row);
    }

    /**
     * Needs viewList to be set; the last index is size minus one, so 4 rows select row 3.
     */
    public void selectLastRow() {
        int row = this.viewList.size() - 1;
        selectionModel.clearSelection();
        selectionModel.setSelectionInterval(row, row);
    }

    /**
     * Puts the last row of viewList into edit mode in the Site Name column. Both selection kinds
     * are enabled, the model reports all data changed so a just-added Site appears, column 0 is
     * converted from model to view index since columns can be moved or removed, editing starts, a
     * delayed scroll is queued and the last row is selected. Needs a non-empty viewList.
     */
    public void setCellFocus() {
        int row = viewList.size() - 1;
        this.setColumnSelectionAllowed(true);
        this.setRowSelectionAllowed(true);
        this.model.fireTableDataChanged();
        this.editCellAt(row, convertColumnIndexToView(0));
        this.scrollToBottom();
        this.requestFocus();
        this.selectLastRow();
    }

    /**
     * Returns at once; the scroll itself runs later on a new thread.
     */
    public void scrollToBottom() {
        ScrollSleep thisSleep = new ScrollSleep(this.program);
        Thread thread = new Thread(thisSleep);
        thread.start();
    }

    public void tableSelectionChanged() {
        program.siteTableSelectionChanged();
    }

    /**
     * Paints selected rows light blue and other rows white, overriding the renderer's own colours.
     * When a selected row's cell in a text column (0, 1 or 3) is also column-selected, rendering
     * it starts editing that cell, moves focus into the editor and selects its whole text, so
     * typing replaces the old value. The checks use view indexes, so they match those columns only
     * while the column order is unchanged. The cast to JTextComponent holds while those columns
     * report String as their class.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        if (isRowSelected(row)) {
            Color rowCol = new Color(184, 207, 229);
            c.setBackground(rowCol);
            if (column==0 || column==1 || column==3) {
                if (isColumnSelected(column)) {
                    editCellAt(row, column);
                    changeSelection(row, column, true, true);
                    requestFocusInWindow();
                    Component editor = getEditorComponent();
                    editor.requestFocusInWindow();
                    ((JTextComponent) editor).selectAll();
                }
            }
        } else {
            c.setBackground(new Color(255, 255, 255));
        }
        return c;
    }

    /**
     * Must run before setColumns, addColumn and removeColumn: setModel rebuilds the column model
     * from CompanySitesModel, and the loop captures all five TableColumn objects by index.
     */
    public void makeModel() {
        model = new CompanySitesModel();
        setModel(model);
        for (int i = 0; i < this.columnCount; i++) {
            columns[i] = this.getColumnModel().getColumn(i);
        }
    }

    /**
     * Re-appends a column captured in makeModel at the end of the view order, whatever its
     * original position.
     */
    public void addColumn(int columnNumber) {
        super.addColumn(columns[columnNumber]);
    }

    /**
     * Hides the column from view only; the model still holds its data, and columns keeps the
     * object for addColumn.
     */
    public void removeColumn(int columnNumber) {
        super.removeColumn(columns[columnNumber]);
    }

    public void setPathButton(JButton pathButton) {
        this.pathButton = pathButton;
    }

    public void setRemoveButton(JButton removeButton) {
        this.removeButton = removeButton;
    }

    /**
     * Needs makeModel run first with all columns shown, and both shared buttons set, since the
     * editor constructors call methods on the buttons. Columns 2 and 4 are looked up by view index
     * and get button renderers and editors; each call adds another action listener to each shared
     * button. Every shown column is then recaptured and given the width at its index, so column 3,
     * Company Path, gets 460.
     */
    public void setColumns() {

        // Set column 2 to be a button.
        int vColIndex = 2;
        TableColumn col = this.getColumnModel().getColumn(vColIndex);
        col.setCellRenderer(new PathButtonRenderer(this.pathButton));
        col.setCellEditor(new PathButtonEditor(new JCheckBox(), this.pathButton));
        
        // Column 4, Remove Site, gets the same treatment with the remove button.
        vColIndex = 4;
        col = this.getColumnModel().getColumn(vColIndex);
        col.setCellRenderer(new RemoveButtonRenderer(this.removeButton));
        col.setCellEditor(new RemoveButtonEditor(new JCheckBox(), this.removeButton));

        TableColumnModel tableColumnModel = this.getColumnModel();
        for (int i = 0; i < tableColumnModel.getColumnCount(); i++) {
            this.position[i] = i;
            this.columns[i] = tableColumnModel.getColumn(i);
            this.columns[i].setPreferredWidth(this.ColumnWidths[i]);

        }
        this.doLayout();
    }

    /*
     CompanySitesModel, SelectionListener and CellSelect are inner classes so they
     have access to the table's fields without passing them back and forth.
     */
    class CompanySitesModel extends DefaultTableModel {

        public CompanySitesModel() {
        }

        /**
         * Unknown indexes get an empty header.
         */
        @Override
        public String getColumnName(int column) {
            String result = "";
            switch (column) {
                case 0:
                    result = "Site Name";
                    break;
                case 1:
                    result = "Inventory Site Name";
                    break;
                case 2:
                    result = "Select Path";
                    break;
                case 3:
                    result = "Company Path";
                    break;
                case 4:
                    result = "Remove Site";
                    break;
            }
            return result;
        }

        /**
         * Every cell accepts editing, including the button columns, so a click there starts the
         * button editor.
         */
        @Override
        public boolean isCellEditable(int row, int col) {
            return true;
        }

        /**
         * Uses the table's columnCount field, so the model agrees with the columns and position
         * arrays on five columns.
         */
        @Override
        public int getColumnCount() {
            return columnCount;
        }

        @Override
        public int getRowCount() {
            if (viewList == null) {
                return 0;
            } else {
                return viewList.size();
            }
        }

        /**
         * Writes straight into the Site object at that row. Rows past the end of the list are
         * ignored, a null value is stored as an empty string, and the button columns 2 and 4 drop
         * their editor value. For columns 0, 1 and 3 a non-String value makes the cast throw
         * ClassCastException.
         */
        @Override
        public void setValueAt(Object value, int row, int col) {
            if (row > viewList.size() - 1) {
                return;
            }

            Site thisSite = viewList.get(row);

            switch (col) {

                case 0: {
                    if (value == null) {
                        thisSite.name = "";
                    } else {
                        thisSite.name = (String) value;
                    }
                    break;
                }

                case 1: {
                    if (value == null) {
                        thisSite.itemSite = "";
                    } else {
                        thisSite.itemSite = (String) value;
                    }
                    break;
                }

                case 3: {
                    // The Company Path is stored in thisSite.path.
                    if (value == null) {
                        thisSite.path = "";
                    } else {
                        thisSite.path = (String) value;
                    }
                    break;
                }

                default: {
                    break;
                }
            }
        }

        /**
         * Returns the Site field for columns 0, 1 and 3, with null fields shown as empty strings.
         * For the button columns, unknown columns and a null list, the result falls through to the
         * String.class object itself rather than a String.
         */
        @Override
        public Object getValueAt(int row, int col) {

            Object result = null;
            if (viewList != null) {
                Site thisSite = viewList.get(row);

                switch (col) {
                    case 0: {
                        if (thisSite.name == null) {
                            result = "";
                        } else {
                            result = thisSite.name;
                        }
                        break;
                    }

                    case 1: {
                        if (thisSite.itemSite == null) {
                            result = "";
                        } else {
                            result = thisSite.itemSite;
                        }
                        break;
                    }

                    case 2: {
                        break;
                    }

                    case 3: {
                        // The Company Path is stored in thisSite.path.
                        if (thisSite.path == null) {
                            result = "";
                        } else {
                            result = thisSite.path;
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
            if (result == null) {
                result = String.class;
            }
            return result;
        }

        /**
         * Derives each column's class from row 0's value: the text columns give String, while
         * columns 2 and 4 give Class because their value is String.class. With a null viewList
         * every column yields Class.
         */
        @Override
        public Class getColumnClass(int c) {
            return getValueAt(0, c).getClass();
        }
    }

    /**
     * Forwards every row or column selection event to tableSelectionChanged, including events
     * still adjusting during a mouse drag.
     */
    class SelectionListener implements ListSelectionListener {

        CompanySitesTable table;
        // It is necessary to keep the table since it is not possible
        // to determine the table from the event's source

        SelectionListener(CompanySitesTable table) {
            this.table = table;
        }

        public void valueChanged(ListSelectionEvent e) {
            tableSelectionChanged();
            if (e.getSource() == table.getSelectionModel()
                    && table.getRowSelectionAllowed()) {
                // Row selection changed
                int first = e.getFirstIndex();
                int last = e.getLastIndex();
            } else if (e.getSource() == table.getColumnModel().getSelectionModel()
                    && table.getColumnSelectionAllowed()) {
                // Column selection changed
                int first = e.getFirstIndex();
                int last = e.getLastIndex();
            }
            if (e.getValueIsAdjusting()) {
                // The mouse button has not yet been released
            }
        }
    }

    /**
     * Waits 500 ms on its own thread and then calls setCellFocus on the given table; an
     * interrupted sleep is logged through the outer table's logger, and the focus call still
     * happens.
     */
    class CellSelect implements Runnable {

        public CompanySitesTable program = null;

        public CellSelect(CompanySitesTable program) {
            this.program = program;
        }

        public void run() {
            int sleeptime = 500;
            try {
                Thread.currentThread().sleep(sleeptime);
            } catch (InterruptedException ex) {
                String logText = ex.getLocalizedMessage();
                logger.log(logText);
            }
            program.setCellFocus();
        }
    }

    /*
     ScrollSleep sleeps the thread briefly so the table model can update before
     the program scrolls to the bottom of the table.
     */
    class ScrollSleep implements Runnable {

        public ApQbConfig program = null;

        public ScrollSleep(ApQbConfig program) {
            this.program = program;
        }

        /**
         * An interrupted sleep is logged and the scroll still runs.
         */
        public void run() {
            int sleeptime = 300;
            try {
                Thread.currentThread().sleep(sleeptime);
            } catch (InterruptedException ex) {
                String logText = ex.getLocalizedMessage();
                logger.log(logText);
            }
            program.scrollToBottom();
        }
    }

    /**
     * Edits a cell with a combo box passed in as a JComponent; the constructor takes any
     * JComponent, but every method casts it to JComboBox.
     */
    class PullDownCellEditor extends AbstractCellEditor implements TableCellEditor {

        JComponent component = null;

        public PullDownCellEditor(JComponent box) {
            this.component = box;
        }

        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int rowIndex, int vColIndex) {

            // If value is blank then set component's selected index to -1.
            // Call setSelectedItem regardless and this will provide us with
            // the correct selection for the passed in value whether is a
            // genuine pulldown choice or a manually inserted value.
            if (value != null) {
                String thisValue = "";
                // A non-String value leaves thisValue empty, so it also clears the selection
                // before setSelectedItem.
                if (value.getClass() == String.class) {
                    thisValue = (String) value;
                }
                if (thisValue.trim().length() == 0) {
                    ((JComboBox) component).setSelectedIndex(-1);
                }
            }
            ((JComboBox) component).setSelectedItem(value);
            return component;
        }

        public Object getCellEditorValue() {
            return ((JComboBox) component).getSelectedItem();
        }

        /**
         * A click count of at least 1 means any mouse event that reaches here starts editing;
         * non-mouse events always do.
         */
        @Override
        public boolean isCellEditable(EventObject evt) {
            if (evt instanceof MouseEvent) {
                int clickCount = 1;
                return ((MouseEvent) evt).getClickCount() >= clickCount;
            }
            return true;
        }
    }

    /**
     * Draws the Remove Site column. Colours and text are applied to this renderer, but when a
     * shared button was given, that button is returned instead, so these settings show only when
     * no button was supplied.
     */
    public class RemoveButtonRenderer extends JButton implements TableCellRenderer {

        JButton cellButton = null;

        public RemoveButtonRenderer(JButton removeButton) {
            this.cellButton = removeButton;
            setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            if (isSelected) {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            } else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }
            setText((value == null) ? "" : value.toString());
            if (this.cellButton != null) {
                return this.cellButton;
            }
            return this;
        }
    }

    /**
     * Uses the shared remove button as the editing component; the JCheckBox only satisfies
     * DefaultCellEditor's constructor. A button click stops editing, and setValueAt then drops the
     * empty string from getCellEditorValue for this column, so the model is not changed.
     */
    public class RemoveButtonEditor extends DefaultCellEditor {

        protected JButton button;
        private boolean isPushed;

        public RemoveButtonEditor(JCheckBox checkbox, JButton button) {
            super(checkbox);
            this.button = button;
            button.setOpaque(true);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    fireEditingStopped();
                }
            });
        }

        /**
         * Copies the table's selection or normal colours onto the shared button before returning
         * it.
         */
        @Override
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            if (isSelected) {
                button.setForeground(table.getSelectionForeground());
                button.setBackground(table.getSelectionBackground());
            } else {
                button.setForeground(table.getForeground());
                button.setBackground(table.getBackground());
            }
            isPushed = true;
            return button;
        }

        public Object getCellEditorValue() {
            isPushed = false;
            return "";
        }

        public boolean stopCellEditing() {
            isPushed = false;
            return super.stopCellEditing();
        }

        @Override
        protected void fireEditingStopped() {
            super.fireEditingStopped();
        }
    }

    /**
     * Same scheme as RemoveButtonRenderer, for the Select Path column and its shared button.
     */
    public class PathButtonRenderer extends JButton implements TableCellRenderer {

        JButton cellButton = null;

        public PathButtonRenderer(JButton pathButton) {
            this.cellButton = pathButton;
            setOpaque(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            if (isSelected) {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            } else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }
            setText((value == null) ? "" : value.toString());
            if (this.cellButton != null) {
                return this.cellButton;
            }
            return this;
        }
    }

    /**
     * Same scheme as RemoveButtonEditor, for column 2: a click ends editing, and setValueAt
     * ignores the empty string returned.
     */
    public class PathButtonEditor extends DefaultCellEditor {

        protected JButton button;
        private boolean isPushed;

        public PathButtonEditor(JCheckBox checkbox, JButton button) {
            super(checkbox);
            this.button = button;
            button.setOpaque(true);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    fireEditingStopped();
                }
            });
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            if (isSelected) {
                button.setForeground(table.getSelectionForeground());
                button.setBackground(table.getSelectionBackground());
            } else {
                button.setForeground(table.getForeground());
                button.setBackground(table.getBackground());
            }
            isPushed = true;
            return button;
        }

        public Object getCellEditorValue() {
            isPushed = false;
            return "";
        }

        public boolean stopCellEditing() {
            isPushed = false;
            return super.stopCellEditing();
        }

        @Override
        protected void fireEditingStopped() {
            super.fireEditingStopped();
        }
    }
}
