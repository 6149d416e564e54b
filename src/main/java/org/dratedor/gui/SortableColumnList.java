package org.dratedor.gui;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.apache.log4j.Logger;
import org.dratedor.util.Sort;

/**
 * Handles general list sorting
 * If you wish to use your own comparator
 * then override Sort.IntegerComparator <getColumn(int index)>
 * In this method return your custom designed comparator
 */
public abstract class SortableColumnList extends ColumnListBase {
    private static Logger log = Logger.getLogger(SortableColumnList.class.getName());

    /**
     * Maps display row to item index in the list model: order[displayRow] is the model index shown
     * there. Kept the same length as the row count.
     */
    private int[] order = new int[0];


    public SortableColumnList(int style, Font boldfont) {
		// The extra style bits are OR-ed in so every sortable list always carries them, whatever
		// style the caller passes.
		super(style | 0x20 | 0x10, boldfont);
        addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                switch (evt.getStateChange()) {
                    // Only state-change code 535 triggers a sort, and the event item is taken to
                    // be the clicked column number as an Integer.
                    case 535:
                        int columnNumber = ((Integer) evt.getItem()).intValue();
                        if (columnNumber == getColumnCount()-1) {
                            // the last column is not sortable
                            break;
                        }
                        setSortColumn(columnNumber);
                        break;
                    default:
                }
            }
        });
    }

    public SortableColumnList(int style) {
		super(style | 0x20 | 0x10);
        addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                switch (evt.getStateChange()) {
                    case 535:
                        int columnNumber = ((Integer) evt.getItem()).intValue();
                        if (columnNumber == getColumnCount()-1) {
                            // the last column is not sortable
                            break;
                        }
                        setSortColumn(columnNumber);
                        break;
                    default:
                }
            }
        });
    }

    protected void setSortColumn(int column) {
        // Clicking the current sort column again flips the direction between 1 and -1. A new
        // column always starts ascending.
        if (column == sortColumn) {
            sortDirection = -sortDirection;
        } else {
            sortColumn = column;
            sortDirection = 1;  // ascending
        }
        // Selection is saved as model indexes before sorting, because the display positions move
        // when order is rebuilt.
        int[] sel = getSelectedIndexes();
        // translate to real item indexes
        for (int i=0; i < sel.length; i++) {
            sel[i] = order[sel[i]];
        }
        select(-1, false);
        sort(sortColumn);
        // translate back to display indexes
        for (int i=0; i < sel.length; i++) {
            // Linear search per selected item, so restoring selection costs selected count times
            // row count.
            for (int j=0; j < order.length; j++) {
                if (order[j] == sel[i]) {
                    select(j, false);
                    break;
                }
            }
        }
    }

    @Override
    public void refresh() {
        // the object for the selected row will change /may not be valid/
        // after the call to refresh, so deselect current row for now!
        select(-1, false);
        // Resets to identity order, display row i showing model item i, before the base class
        // refreshes.
        order = new int[getRowCount()];
        for (int i=0; i < order.length; i++) {
            order[i] = i;
        }
        super.refresh();
    }

    private void sort(int sortColumn) {
        int count = getRowCount();
        if (log.isDebugEnabled())
    		log.debug("SortableColumnList rowCount = " + count);
        int[] sortArray = null;
        // if the order array is already the correct length then use it,
        // we are only appending to the end and its already in sort order
        if (order.length == count) {
            sortArray = order;
        }
        // create new arrays in increasing index order
        order = new int[count];
        for (int i=0; i < count; i++)  {
            order[i] = i;
        }
        if (sortArray == null) {
            sortArray = order.clone();
        }
        // With zero rows this is quicksort(arr, 0, -1, ...), an empty range.
        Sort.quicksort(sortArray, 0, count - 1, getColumn(sortColumn));
        order = sortArray;
        // OK we have sorted the list as best we can
        repaint();
    }

    public void sort(int column, int direction) {
        sortDirection = direction;
        sortColumn = column;
        sort(sortColumn);
    }

    public void nosort() {
        int count = getRowCount();
        if (log.isDebugEnabled())
    		log.debug("nosort rowCount = " + count);
        int[] sortArray = null;
        // The array is reused when the length already matches. Either way it ends as identity
        // order.
        if (order.length != count) {
            order = new int [count];
        }
        // create new arrays in increasing index order
        for (int i=0; i < count; i++)  {
            order[i] = i;
        }
        repaint();
    }

    @Override
    public int getItemIndex(int row) {
        // Out-of-range rows, including negatives, give -1 rather than throwing.
        if (row >= 0 && row < order.length) {
            return order[row];
        }
        return -1;
    }

    public int getIndexForItem(int row) {
        for (int j=0; j < order.length; j++) {
            if (order[j] == row) {
                return j;
            }
        }
        return -1;
    }


    @Override
    protected void addRow(int row) {
        if (log.isDebugEnabled())
    		log.debug("addRow adding " + row);
        Object currentObjectSelected = null;
        // A selected object is passed on only when exactly one row is selected, so the base class
        // can keep it selected after the insert.
        int currSelection = getSelectedIndex();

        if (currSelection >= 0) {
            if (getSelectedItemCount() == 1) {
                currentObjectSelected = getRowData(currSelection);
            }
        }

        int orderLength = order.length;

        // create a new array one bigger than the previous one
        int [] newOrder = new int[orderLength + 1];
        // The new row is appended at the end first, so without an active sort column mid stays at
        // orderLength and the row goes last.
        System.arraycopy(order, 0, newOrder, 0, orderLength);
        newOrder[orderLength] = row;
        int mid = orderLength;
        order = newOrder;

        if (sortColumn >= 0) {
            // we are already in sort order
            // so search for the correct row insertion point
            int begRow = 0;
            int endRow = orderLength;

            if (log.isDebugEnabled())
        		log.debug("addRow finding add slot, new length " + order.length + ", begRow is " + begRow + ", endRow is " + endRow);
            // search to find the correct slot to put it in
            Sort.IntegerComparator comp = getColumn(sortColumn);
            boolean needSort = false;
            while (begRow < endRow) {
                mid = (begRow + endRow) / 2;
                if (log.isDebugEnabled())
            		log.debug("addRow compare mid is " + mid);
                // check for the end of the search
                int diff = 0;
                try {
	                // Compares the new item (model index orderLength) against the item at index
	                // mid. Any NullPointerException forces a full sort afterwards.
	                diff = comp.compare(orderLength, mid);
            	} catch (NullPointerException npe) {
            		log.error("addRow failed on " + npe.getLocalizedMessage(), npe);
            		needSort = true;
            	}
                if (diff < 0) {
                    // insertion point is before mid
                    endRow = mid;
                } else if (diff > 0) {
                    // insertion point is after mid
                    begRow = ++mid;
                } else {
                    break;
                }
            }
            if (log.isDebugEnabled())
        		log.debug("addRow sorted insertion point is at " + mid);
            // insert the new value in the correct place
            // mid is correct insertion point
            System.arraycopy(order, mid, order, mid+1, (orderLength-mid));
            order[mid] = row;
            if (needSort) {
                sort(sortColumn, sortDirection);
            }
        }
        // The base class receives the display position, not the model index.
        super.addRow(mid, currentObjectSelected);
    }


    /**
     * @param row the row in the display model
     */
    @Override
    public void removeRow(int row) {
        // The display row is converted to a model index before the order array shrinks.
        int o = getItemIndex(row);  // this is the index in the list model for the item
        int[] newOrder = new int[order.length-1];
        System.arraycopy(order, 0, newOrder, 0, row);
        System.arraycopy(order, row+1, newOrder, row, newOrder.length-row);
        order = newOrder;
        super.removeRow(o);
        // shuffle the pointers down the list
        for (int index=0; index < order.length; index++) {
            if (order[index] > o) {
                order[index] = order[index] - 1;
            }
        }
    }
}
