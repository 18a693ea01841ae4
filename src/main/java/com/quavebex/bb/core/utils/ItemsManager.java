/*
 * Keeps a list of disposable items with a parallel owned flag at the same index, so disposing the
 * manager or removing an item disposes only the items it owns.
 */
package com.quavebex.bb.core.utils;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import java.util.Iterator;

public class ItemsManager<T extends Disposable> implements Iterable<T>, Disposable {

    protected final Array<Boolean> owned = new Array<>();
    private final Array<T> items = new Array<>();

    private static final int ItemNotFound = -1;

    @Override
    public void dispose() {
        // Owned items are disposed before both arrays are cleared; borrowed ones are just dropped.
        for (int i = 0; i < items.size; i++) {
            if (owned.get(i)) {
                items.get(i).dispose();
            }
        }
        items.clear();
        owned.clear();
    }

    public void add(T item, boolean isOwned) {

        // Null items are ignored so the two arrays never fall out of step.
        if (item == null) {
            return;
        }

        items.add(item);
        owned.add(isOwned);
    }

    public void add(T item) {
        add(item, true);
    }

    public T get(int index) {
        return items.get(index);
    }

    public int count() {
        return items.size;
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    public void remove(T item) {

        // The lookup is by identity, so an equal but distinct instance is not found and nothing
        // happens.
        int index = items.indexOf(item, true);

        if (index == ItemNotFound) {
            return;
        }

        if (owned.get(index)) {
            items.get(index).dispose();
        }
        items.removeIndex(index);
        owned.removeIndex(index);

        items.removeValue(item, true);
    }
}
