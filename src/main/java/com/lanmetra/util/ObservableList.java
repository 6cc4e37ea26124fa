/*
 * A List that stores its elements in an ArrayList and reports changes to java.util.Observable
 * observers. Each mutating method first changes the list, then calls setChanged where needed, then
 * notifyObservers. Observable only calls observers while the changed flag is set. A bulk call that
 * changes nothing therefore reaches no observer. Observers run on the calling thread and receive a
 * null argument. Read-only methods pass straight through to the list.
 */
package com.lanmetra.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;

public class ObservableList<E> extends Observable implements List<E>
{

    /**
     * Holds every element. Package-private, so code in this package can change it without any
     * observer being told.
     */
    List<E> items = new ArrayList<E>();

    /* (non-Javadoc)
     * @see java.util.Collection#add(java.lang.Object)
     */
    public boolean add(E object) {
        boolean result = items.add(object);
        // add on an ArrayList returns true, so each add notifies observers.
        if(result) {
            setChanged();
        }
        // Runs even when the flag is unset, in which case Observable sends nothing.
        notifyObservers();
        return result;
    }

    /* (non-Javadoc)
     * @see java.util.Collection#addAll(java.util.Collection)
     */
    public boolean addAll(Collection<? extends E> collection) {
        boolean result = items.addAll(collection);
        // addAll on an empty collection returns false, so no observer is called.
        if(result) setChanged();
        notifyObservers();
        return result;
    }

    /* (non-Javadoc)
     * @see java.util.Collection#clear()
     */
    public void clear() {
        items.clear();
        // Sets the flag whether or not the list held anything, so clearing an empty list still
        // notifies.
        setChanged();
        notifyObservers();
    }

    /* (non-Javadoc)
     * @see java.util.Collection#contains(java.lang.Object)
     */
    public boolean contains(Object object) {
        return items.contains(object);
    }

    /* (non-Javadoc)
     * @see java.util.Collection#containsAll(java.util.Collection)
     */
    public boolean containsAll(Collection<?> collection) {
        return items.containsAll(collection);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object object) {
        // Compares the inner list with the argument, so this equals any List holding the same
        // elements in the same order. hashCode also comes from the inner list, which keeps the two
        // consistent.
        return items.equals(object);
    }

    /* (non-Javadoc)
     * @see java.util.List#get(int)
     */
    public E get(int index) {
        return items.get(index);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        return items.hashCode();
    }

    /* (non-Javadoc)
     * @see java.util.List#indexOf(java.lang.Object)
     */
    public int indexOf(Object object) {
        return items.indexOf(object);
    }

    /* (non-Javadoc)
     * @see java.util.Collection#isEmpty()
     */
    public boolean isEmpty() {
        return items.isEmpty();
    }

    /* (non-Javadoc)
     * @see java.util.List#iterator()
     */
    public Iterator<E> iterator() {
        // Removals made through this iterator, or through the list iterators or subList view
        // below, change the inner list directly and notify no one.
        return items.iterator();
    }

    /* (non-Javadoc)
     * @see java.util.List#lastIndexOf(java.lang.Object)
     */
    public int lastIndexOf(Object object) {
        return items.lastIndexOf(object);
    }

    /* (non-Javadoc)
     * @see java.util.List#listIterator()
     */
    public ListIterator<E> listIterator() {
        return items.listIterator();
    }

    /* (non-Javadoc)
     * @see java.util.Collection#remove(java.lang.Object)
     */
    public boolean remove(Object object) {
        boolean result = items.remove(object);
        if(result) setChanged();
        notifyObservers();
        return result;
    }

    /* (non-Javadoc)
     * @see java.util.List#remove(int)
     */
    public E remove(int index) {
        // A bad index throws here, before setChanged, so observers hear nothing about the failed
        // call.
        E object = items.remove(index);
        setChanged();
        notifyObservers();
        return object;
    }

    /* (non-Javadoc)
     * @see java.util.Collection#removeAll(java.util.Collection)
     */
    public boolean removeAll(Collection<?> collection) {
        boolean result = items.removeAll(collection);
        if(result) setChanged();
        notifyObservers();
        return result;
    }

    /* (non-Javadoc)
     * @see java.util.Collection#retainAll(java.util.Collection)
     */
    public boolean retainAll(Collection<?> collection) {
        boolean result = items.retainAll(collection);
        if(result) setChanged();
        notifyObservers();
        return result;
    }

    /* (non-Javadoc)
     * @see java.util.List#set(int, java.lang.Object)
     */
    public E set(int index, E object) {
        // Always notifies, even when the new element equals the old one.
        E result = items.set(index, object);
        setChanged();
        notifyObservers();
        return result;
    }

    /* (non-Javadoc)
     * @see java.util.Collection#size()
     */
    public int size() {
        return items.size();
    }

    /* (non-Javadoc)
     * @see java.util.List#subList(int, int)
     */
    public List<E> subList(int start, int end) {
        return items.subList(start, end);
    }

    /* (non-Javadoc)
     * @see java.util.Collection#toArray()
     */
    public Object[] toArray() {
        return items.toArray();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return items.toString();
    }

    /* (non-Javadoc)
     * @see java.util.List#listIterator(int)
     */
    public ListIterator<E> listIterator(int index) {
        return items.listIterator(index);
    }

    /* (non-Javadoc)
     * @see java.util.Collection#toArray(java.lang.Object[])
     */
    public <T> T[] toArray(T[] array) {
        return items.toArray(array);
    }

    /* (non-Javadoc)
     * @see java.util.List#add(int, java.lang.Object)
     */
    @Override
    public void add(int index, E object) {
        // Has no result, so it always marks a change after the insert succeeds.
        items.add(index, object);
        setChanged();
        notifyObservers();
    }

    /* (non-Javadoc)
     * @see java.util.List#addAll(int, java.util.Collection)
     */
    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        boolean result = items.addAll(index, collection);
        if(result) {
            setChanged();
        }
        notifyObservers();
        return result;
    }

}
