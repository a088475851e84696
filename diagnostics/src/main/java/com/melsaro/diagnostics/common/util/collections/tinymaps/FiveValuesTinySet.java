/*
 * Keeps a set of up to five distinct keys in five fields, using the shared Unset.UNSET sentinel
 * for empty slots. Slots are filled from key0 upward with no gaps: adds take the first free slot,
 * and removals shift later keys down one place and unset key4, so size, contains and the iterator
 * can stop at the first unset slot. Adding a sixth distinct key copies all six into a new
 * BigTinySet and returns it instead of this, so callers must keep whatever reference the add
 * methods return. Stored keys are compared by calling equals on them, so they must be non-null.
 */
package com.melsaro.diagnostics.common.util.collections.tinymaps;

import com.melsaro.diagnostics.common.util.collections.EmptyIterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Set that can contain up to five values
 */
public class FiveValuesTinySet<K> implements TinySet<K> {
    /**
     * key0 has no initializer because each constructor assigns it: either the given key or the
     * sentinel for an empty set.
     */
    private K key0;
    private K key1 = (K) Unset.UNSET;
    private K key2 = (K) Unset.UNSET;
    private K key3 = (K) Unset.UNSET;
    private K key4 = (K) Unset.UNSET;

    /**
     * Starts with one key in key0 and the other four slots unset.
     */
    public FiveValuesTinySet(K key) {
        key0 = key;
    }

    public FiveValuesTinySet() {
        key0 = (K) Unset.UNSET;
    }

    /**
     * size of the key map
     */
    public int size() {
        // Reads the count from the gap-free layout: key2 splits the cases, then one or two more
        // checks settle it. Example: key0 to key2 set and key3, key4 unset gives key2 set, key4
        // unset, key3 unset, so 3.
        if (key2 == Unset.UNSET)
        {
            if (key1 == Unset.UNSET)
            {
                if (key0 == Unset.UNSET)
                {
                    return 0;
                }else {
                    return 1;
                }
            }else {
                return 2;
            }
        }else {
            if (key4 == Unset.UNSET)
            {
                if (key3 == Unset.UNSET)
                {
                    return 3;
                }else {
                    return 4;
                }
            }else {
                return 5;
            }
        }
    }

    @Override
    public boolean isEmpty() {
        // key0 is always filled first
        return key0 == Unset.UNSET;
    }

    /**
     * Scans in slot order and stops at the first unset slot, since no key can follow a gap; a null
     * argument never matches because equals is called on the stored key.
     */
    public boolean contains(Object key) {
        if (key0 == Unset.UNSET) { return false; }
        if (key0.equals(key)) { return true; }
        if (key1 == Unset.UNSET) { return false; }
        if (key1.equals(key)) { return true; }
        if (key2 == Unset.UNSET) { return false; }
        if (key2.equals(key)) { return true; }
        if (key3 == Unset.UNSET) { return false; }
        if (key3.equals(key)) { return true; }
        if (key4 == Unset.UNSET) { return false; }
        if (key4.equals(key)) { return true; }
        else return false;
    }

    /**
     * iterator over the stored keys
     */
    public Iterator<K> keysIterator() {
        // A non-empty set gets a fresh KeysIterator positioned on key0; an empty set gets the
        // shared EmptyIterator.EMPTY instead of a new object.
        if (key0 != Unset.UNSET) {
            return new KeysIterator();
        }else {
            return EmptyIterator.EMPTY;
        }
    }

    /**
     * Skips the equality checks of recreateSetAdding, so the caller must guarantee the key is
     * absent or the set will hold it twice. It checks key2 first, as size does, to find the first
     * free slot; when all five are full it builds a BigTinySet from the five stored keys plus the
     * new one and returns that, leaving this object unchanged.
     */
    public TinySet recreateSetAdding__definitelyNotAlreadyInSet(K key) {
        if (key2 == Unset.UNSET)
        {
            if (key1 == Unset.UNSET)
            {
                if (key0 == Unset.UNSET)
                {
                    key0 = key;
                }else {
                    key1 = key;
                }
            }else {
                key2 = key;
            }
            return this; // happy to store it in our fixed array of 5
        }else {
            if (key4 == Unset.UNSET)
            {
                // avoid having to use a BigTinySet for this
                if (key3 == Unset.UNSET)
                {
                    key3 = key;
                }else {
                    key4 = key;
                }
                return this; // happy to store it in our fixed array of 5
            }else {
                BigTinySet newSet = new BigTinySet();
                newSet.recreateSetAdding(key0);
                newSet.recreateSetAdding(key1);
                newSet.recreateSetAdding(key2);
                newSet.recreateSetAdding(key3);
                newSet.recreateSetAdding(key4);
                newSet.recreateSetAdding(key);
                return newSet;
            }
        }

    }


    /**
     * Walks the slots in order and stops at the first that is either unset or equal to the key,
     * writing the key there, so an equal key is overwritten in place and the size does not grow.
     * Example: with {a, b} and key b, slot key1 matches and the set stays at two. Only a sixth
     * distinct key reaches the BigTinySet branch.
     */
    public TinySet recreateSetAdding(K key) {
        if ((key0 == Unset.UNSET) || (key0.equals(key))) {
            key0 = key;
            return this; // happy to store it in our fixed array of 5
        }else if ((key1 == Unset.UNSET) || (key1.equals(key))) {
            key1 = key;
            return this; // happy to store it in our fixed array of 5
        }else if ((key2 == Unset.UNSET) || (key2.equals(key))) {
            key2 = key;
            return this; // happy to store it in our fixed array of 5
        }else if ((key3 == Unset.UNSET) || (key3.equals(key))) {
            key3 = key;
            return this; // happy to store it in our fixed array of 5
        }else if ((key4 == Unset.UNSET) || (key4.equals(key))) {
            // avoid having to use a BigTinySet for this
            key4 = key;
            return this; // happy to store it in our fixed array of 5
        }else {

            // Hands over the five stored keys before the new one, so the new set receives them in
            // slot order; this object keeps its five keys and should be dropped by the caller.
            BigTinySet newSet = new BigTinySet();
            newSet.recreateSetAdding(key0);
            newSet.recreateSetAdding(key1);
            newSet.recreateSetAdding(key2);
            newSet.recreateSetAdding(key3);
            newSet.recreateSetAdding(key4);
            newSet.recreateSetAdding(key);

            return newSet;
        }
    }


    @Override
    public boolean remove(Object key) {
        // Finds the key in slot order, shifts every later slot down one place and unsets key4,
        // keeping the slots gap-free. Example: removing b from {a, b, c} moves c into key1 and the
        // unset key3 into key2, leaving {a, c}. Returns false at the first unset slot or when no
        // slot matches.
        if (key0 == Unset.UNSET) { return false; }
        if (key0.equals(key)) {
            key0 = key1;
            key1 = key2;
            key2 = key3;
            key3 = key4;
            key4 = (K) Unset.UNSET;
            return true;
        }
         if (key1 == Unset.UNSET) { return false; }
         if (key1.equals(key)) {
             key1 = key2;
             key2 = key3;
             key3 = key4;
             key4 = (K) Unset.UNSET;
             return true;
         }
        if (key2 == Unset.UNSET) { return false; }
        if (key2.equals(key)) {
            key2 = key3;
            key3 = key4;
            key4 = (K) Unset.UNSET;
            return true;
        }
        if (key3 == Unset.UNSET) { return false; }
        if (key3.equals(key)) {
            key3 = key4;
            key4 = (K) Unset.UNSET;
            return true;
        }
        if (key4 == Unset.UNSET) { return false; }
        if (key4.equals(key)) {
            key4 = (K) Unset.UNSET;
            return true;
        }
        return false;
    }

    /**
     * Resets all five slots to the sentinel, the same empty state the no-argument constructor
     * produces.
     */
    private void clear() {
        key0 = (K) Unset.UNSET;
        key1 = (K) Unset.UNSET;
        key2 = (K) Unset.UNSET;
        key3 = (K) Unset.UNSET;
        key4 = (K) Unset.UNSET;
    }

    /**
     * Abstract iterator over the fixed-size set.
     * When more than 5 objects need to be contained, the set is replaced by a BigTinySet
     */
    public abstract class AbstractIterator implements Iterator {

        /**
         * Index of the slot the next call to next returns, or -1 once there is none; while it is
         * positive, upto - 1 is the slot just returned.
         */
        int upto;


        public AbstractIterator() {
            // point to first key
            if (key0 == Unset.UNSET) {
                upto = -1;
            }else {
                upto = 0;
            }
        }


        public boolean hasNext() {
            return upto >= 0;
        }

        public abstract Object next();

        /**
         * When iteration has finished, upto is taken as size, one past the last returned slot. The
         * switch falls through on purpose: for upto = n, slot n-1 receives slot n, and so on up to
         * key3, removing the key just returned, while upto 0 means next was never called. Example:
         * on {a, b, c} after one next (upto 1), key0 becomes b and key1 becomes c; size is now 2,
         * so upto drops to 0 and next returns b. After the last key of {a, b, c}, upto becomes 3,
         * exceeds the new size 2, and is reset to -1.
         */
        @Override
        public void remove() {
            if (upto == -1) {upto = size();} // we're fully off the end if not lost off the start

            switch(upto) {
                case 0: throw new IllegalStateException();
                case 1:
                    key0 = key1;
                case 2:
                    key1 = key2;
                case 3:
                    key2 = key3;
                case 4:
                    key3 = key4;
                case 5:
                    break;
                default: throw new NoSuchElementException();
            }
            key4 = (K) Unset.UNSET;

    		if (upto > size()) {
    			upto = -1;
    		}else {
    			upto--;
    		}
        }
    }


    private final class KeysIterator extends AbstractIterator {

        @Override
        public Object next() {
                // Returns the slot at upto and moves upto to the next slot only if that slot is
                // set, otherwise to -1; calling again after the end throws NoSuchElementException.
                switch (upto) {
                    case 0:
                        upto = key1 != Unset.UNSET ? 1 : -1;
                        return key0;
                    case 1:
                        upto = key2 != Unset.UNSET ? 2 : -1;
                        return key1;
                    case 2:
                        upto = key3 != Unset.UNSET ? 3 : -1;
                        return key2;
                    case 3:
                        upto = key4 != Unset.UNSET ? 4 : -1;
                        return key3;
                    case 4:
                        upto = -1;
                        return key4;
                    default:
                        throw new NoSuchElementException();
                }
        }

    }
}
