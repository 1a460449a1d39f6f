/*
 * Turns a flat list of section-tagged data into list rows of several cells each. After each change
 * notification, getRows walks the data once and caches Row records (first data position, item
 * count, section, whether the header shows). getCount and getView read that cache. getView then
 * sets the header and cell visibility, lets customizeRow adjust the row and binds each filled
 * cell. The row layout is inflated once, outside any parent, only to count its cells.
 */
package com.velosmobile.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of rows, each row inflated from one layout that holds a section header view and an item
 * holder; every child of the item holder is a cell, and each cell shows one data item. Items go
 * into the cells in data order; a row holds items of one section only, so a new section starts on
 * a new row. The header view is shown on the first row of each section, with the section's header
 * text when it is a TextView, and is hidden on the other rows; views that belong only at the top
 * of the list (a profile, a tab bar) therefore go inside the header of a one-section adapter.
 * When there are sections but no items, one row is still shown so the top of the list appears.
 *
 * Subclasses give the items (getItem, getDataCount), the section of each item (getTypeFor), the
 * sections (getSectionsCount, getCountInSection, getHeaderForSection), bind a cell to an item
 * (bindView) and may change a whole row (customizeRow).
 */
public abstract class SectionableAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int rowLayoutID;
    private final int headerID;
    private final int itemHolderID;
    /**
     * How many of the item holder's cells a row fills; 0 means all of them.
     */
    private final int cellsPerRow;

    /**
     * Cells per row as found in the row layout; read once, on first need.
     */
    private int cellsInRow = 0;
    /**
     * Rebuilt by getRows only while rowsOutdated is set, and both notify methods set it.
     */
    private final List<Row> rows = new ArrayList<Row>();
    private boolean rowsOutdated = true;

    /**
     * One list row: count items from data position firstPosition, all in one section.
     */
    private static final class Row {
        final int firstPosition;
        final int count;
        final int section;
        /**
         * True on the list's first row and on every row whose section differs from the row above;
         * only then is the header shown.
         */
        final boolean firstInSection;

        Row(int firstPosition, int count, int section, boolean firstInSection) {
            this.firstPosition = firstPosition;
            this.count = count;
            this.section = section;
            this.firstInSection = firstInSection;
        }
    }

    public SectionableAdapter(LayoutInflater inflater, int rowLayoutID, int headerID, int itemHolderID) {
        this(inflater, rowLayoutID, headerID, itemHolderID, 0);
    }

    public SectionableAdapter(LayoutInflater inflater, int rowLayoutID, int headerID, int itemHolderID, int cellsPerRow) {
        this.inflater = inflater;
        this.rowLayoutID = rowLayoutID;
        this.headerID = headerID;
        this.itemHolderID = itemHolderID;
        this.cellsPerRow = cellsPerRow;
    }

    /**
     * The number of data items (not rows).
     */
    protected abstract int getDataCount();

    protected abstract int getSectionsCount();

    protected abstract int getCountInSection(int section);

    /**
     * The section of the data item at position.
     */
    protected abstract int getTypeFor(int position);

    /**
     * The header text of a section; null for none.
     */
    protected abstract String getHeaderForSection(int section);

    /**
     * Shows the data item at position in the cell.
     */
    protected abstract void bindView(View cell, int position);

    /**
     * Called for every row each time it is shown, with the row's index in the list (0 is the top
     * of the list), after the header and cells are laid out and before the cells are bound.
     */
    protected void customizeRow(int row, View rowView) {
    }

    /**
     * The number of rows.
     */
    @Override
    public int getCount() {
        return getRows().size();
    }

    @Override
    public long getItemId(int position) {
        // The row index serves as the id, so it names a row, not a data item.
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        // The flag is set before the parent tells its observers, so a list that calls getCount in
        // response already sees the new rows.
        rowsOutdated = true;
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        rowsOutdated = true;
        super.notifyDataSetInvalidated();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            // A recycled row view is reused as it is; every visibility below is set again on each
            // call, so none is carried over from the row it showed before.
            rowView = inflater.inflate(rowLayoutID, parent, false);
        }

        Row row = getRows().get(position);

        View header = rowView.findViewById(headerID);
        if (row.firstInSection) {
            header.setVisibility(View.VISIBLE);
            if (header instanceof TextView) {
                ((TextView) header).setText(getHeaderForSection(row.section));
            }
        } else {
            header.setVisibility(View.GONE);
        }

        ViewGroup itemHolder = (ViewGroup) rowView.findViewById(itemHolderID);
        // Only the placeholder row of an empty list has no items; its item holder is hidden so
        // only the header shows.
        itemHolder.setVisibility(row.count > 0 ? View.VISIBLE : View.GONE);
        int cells = getCellsInRow();
        // With 4 cells in the layout, cellsPerRow 3 and a row of 2 items: cells 0 and 1 are shown,
        // cell 2 is invisible and cell 3 is gone.
        for (int i = 0; i < itemHolder.getChildCount(); i++) {
            View cell = itemHolder.getChildAt(i);
            if (i >= cells) {
                cell.setVisibility(View.GONE);
            } else if (i < row.count) {
                cell.setVisibility(View.VISIBLE);
            } else {
                // Keeps its room, so the cells of a part-filled row stay in their columns.
                cell.setVisibility(View.INVISIBLE);
            }
        }

        // Runs before binding, so bindView sees the row as customizeRow left it.
        customizeRow(position, rowView);

        for (int i = 0; i < row.count; i++) {
            // Cell i shows data position firstPosition + i; cells past row.count keep whatever
            // they showed before, unseen.
            bindView(itemHolder.getChildAt(i), row.firstPosition + i);
        }

        return rowView;
    }

    private int getCellsInRow() {
        if (cellsInRow == 0) {
            // Inflated without a parent only to count the item holder's children; this view is
            // never shown.
            View rowView = inflater.inflate(rowLayoutID, null);
            int cellsInLayout = ((ViewGroup) rowView.findViewById(itemHolderID)).getChildCount();
            // cellsPerRow can only lower the count: with 4 cells in the layout, 3 gives 3, while 0
            // or 6 gives 4.
            cellsInRow = (cellsPerRow > 0 && cellsPerRow < cellsInLayout) ? cellsPerRow : cellsInLayout;
            // A layout without cells throws here instead of being cached, since 0 marks the count
            // as not yet read.
            if (cellsInRow < 1) {
                throw new IllegalStateException("the item holder of the row layout holds no cells");
            }
        }
        return cellsInRow;
    }

    /**
     * Lays the items out in rows again after the data changed (notifyDataSetChanged).
     */
    private List<Row> getRows() {
        if (rowsOutdated) {
            rows.clear();
            int cells = getCellsInRow();
            int dataCount = getDataCount();
            int position = 0;
            int previousSection = 0;

            // With 3 cells and sections 0,0,0,0,1 the rows are (0, 3 items, section 0, header),
            // (3, 1 item, section 0, no header) and (4, 1 item, section 1, header).
            while (position < dataCount) {
                int section = getTypeFor(position);
                int first = position;
                // The do-while always takes the item at first, so every row holds at least one
                // item; it stops at the end of the data, at a full row or at a change of section.
                do {
                    position++;
                } while (position < dataCount && position - first < cells && getTypeFor(position) == section);

                // Items of one section that are not next to each other in data order start a new
                // run, and the header is shown again there.
                rows.add(new Row(first, position - first, section, rows.isEmpty() || section != previousSection));
                previousSection = section;
            }

            // One empty row with section 0's header keeps the top of the list on screen when there
            // are sections but no data.
            if (rows.isEmpty() && getSectionsCount() > 0) {
                rows.add(new Row(0, 0, 0, true));
            }
            rowsOutdated = false;
        }
        return rows;
    }
}
