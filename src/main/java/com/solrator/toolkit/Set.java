package com.solrator.toolkit;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A set of objects of one class: an element is held once (by equals) and must be an instance of
 * the set's content class. Subclasses such as CertificateSet fix the content class.
 */
public class Set implements Cloneable {

    /** The elements, in the order they were added. */
    protected Vector m_set = new Vector();

    private final Class contentClass;

    protected Set(Class contentClass) {
        if (contentClass == null) {
            throw new NullPointerException("content class");
        }
        this.contentClass = contentClass;
    }

    /** The class every element is an instance of. */
    public Class getContentClass() {
        return contentClass;
    }

    /**
     * Adds the element unless it is already held.
     * @return true if it was added
     * @exception ClassCastException if it is not an instance of the content class
     */
    public boolean addElement(Object element) {
        if (!contentClass.isInstance(element)) {
            throw new ClassCastException(element + " is not a " + contentClass.getName());
        }
        if (m_set.contains(element)) {
            return false;
        }
        m_set.addElement(element);
        return true;
    }

    public boolean removeElement(Object element) {
        return m_set.removeElement(element);
    }

    public void removeAll() {
        m_set.removeAllElements();
    }

    public boolean contains(Object element) {
        return m_set.contains(element);
    }

    public Enumeration elements() {
        return m_set.elements();
    }

    public int size() {
        return m_set.size();
    }

    public boolean isEmpty() {
        return m_set.isEmpty();
    }

    /** A new set of the same kind holding the elements of this set and of the other. */
    public Set union(Set other) {
        Set result;
        try {
            result = (Set) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        result.m_set = (Vector) m_set.clone();
        if (other != null) {
            for (Enumeration e = other.elements(); e.hasMoreElements(); ) {
                result.addElement(e.nextElement());
            }
        }
        return result;
    }
}
