package io.cyrizo.search;

import io.cyrizo.entity.SortType;

/**
 * Pairs a column with a SortType for the table view. columnIndex is a zero-based position in the
 * record's elements list.
 */
public class ColumnSort {
    private int columnIndex;
    private SortType sortType;

    public ColumnSort(int columnIndex, SortType sortType) {
        this.columnIndex = columnIndex;
        this.sortType = sortType;
    }

    /** @return the columnIndex */
    public int getColumnIndex() {
        return columnIndex;
    }

    /** @param columnIndex the columnIndex to set */
    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    /** @return the sortType */
    public SortType getSortType() {
        return sortType;
    }

    /** @param sortType the sortType to set */
    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }
}
