/*
 * A list that holds its elements through weak references, so being in the list does not keep an
 * element from garbage collection. Calling size purges cleared references, and the iterator walks
 * indices up to that live count. contains and remove match elements by identity rather than
 * equals.
 */
package com.quanolia.compass.core;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;

public class WeakList<E> extends AbstractList<E> {

    private class ReferenceIterator implements Iterator<E> {

        private int index = 0;

        @Override
        public boolean hasNext() {
            return index < size();
        }

        @Override
        public E next() {
            return get(index++);
        }

        @Override
        public void remove() {
            //do nothing
        }
    }

    private ArrayList<WeakReference<E>> references = new ArrayList<>();


    /**
     * Walks backwards so that removing an entry does not shift the indices still to be visited.
     */
    private void removeCleared() {
        for (int i = references.size() - 1; i >= 0; i --) {
            if (references.get(i).get() == null) {
                references.remove(i);
            }
        }
    }


    @Override
    public boolean add(E e) {
        references.add(new WeakReference<E>(e));
        return true;
    }

    public boolean contains(Object object) {
        for (WeakReference l : references) {
            if (l.get() == object)
                return true;
        }

        return false;
    }

    /**
     * Returns null if the element was collected after the last purge.
     */
    public E get(int index) {
        return references.get(index).get();
    }

    @Override
    public Iterator<E> iterator() {
        return new ReferenceIterator();
    }

    @Override
    public boolean remove(Object object) {
        for (WeakReference l : references) {
            if (l.get() == object) {
                // Removes only the first identical entry; breaking at once ends the loop before
                // the changed list is iterated again, which would otherwise throw
                // ConcurrentModificationException.
                references.remove(l);
                break;
            }
        }

        return true;
    }

    @Override
    public int size() {
        removeCleared();

        return references.size();
    }

    @Override
    public void add(int index, E element) {
        references.add(index, new WeakReference<>(element));
    }
}
