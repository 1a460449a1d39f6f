/*
 * Pairs any value with a selection flag that starts false and changes only through select and
 * deselect.
 */
package com.garririx.client.data;

import java.util.ArrayList;
import java.util.List;

public final class ListItem<T> {
    private T object;
    private boolean selected;

    public ListItem(T object) {
        this.object = object;
    }

    public T get() {
        return object;
    }

    public void deselect() {
        selected = false;
    }

    public boolean isSelected() {
        return selected;
    }

    public void select() {
        selected = true;
    }

    /**
     * Null or empty input yields a new empty list, never null; otherwise each element, nulls
     * included, is wrapped in input order, so [a, b] gives two unselected items.
     */
    public static ArrayList<ListItem> makeList(List list) {
        ArrayList<ListItem> newList = new ArrayList<>();
        if (list != null && !list.isEmpty()) {
            ListItem newListItem;
            for (Object object : list) {
                newListItem = new ListItem(object);
                newList.add(newListItem);
            }
        }
        return newList;
    }
}
