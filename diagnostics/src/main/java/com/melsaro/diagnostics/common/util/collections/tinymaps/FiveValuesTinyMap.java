/*
 * Stores up to five key-value pairs in ten plain fields instead of a hashed table, with the
 * sentinel Unset.UNSET marking an empty slot. Entries stay packed from slot 0 with no gaps, so
 * size, lookup and insertion scan the slots in order and stop at the first empty one, and every
 * removal shifts later entries down by one. Adding a sixth distinct key copies all entries into a
 * BigTinyMap and returns that map, so callers must keep using whatever the recreateMapAdding
 * methods return. The key set, the value collection and the iterators read and write these same
 * fields, and iterator removal uses the same downward shift.
 */
package com.melsaro.diagnostics.common.util.collections.tinymaps;

import com.melsaro.diagnostics.common.util.collections.EmptyIterator;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

public class FiveValuesTinyMap<K,V> implements TinyMap<K, V> {

    private static final long serialVersionUID = 8906578945327844435L;


    /**
     * Slot i holds keyi and valuei, and the two are always set and cleared together. Filled slots
     * form the prefix 0..size-1, which is why checking a single value slot is enough to locate the
     * end. key0 and value0 are set by the constructors rather than here.
     */
    private K key0;
    private K key1 = (K) Unset.UNSET;
    private K key2 = (K) Unset.UNSET;
    private K key3 = (K) Unset.UNSET;
    private K key4= (K) Unset.UNSET;
    private V value0;
    private V value1 = (V) Unset.UNSET;
    private V value2 = (V) Unset.UNSET;
    private V value3 = (V) Unset.UNSET;
    private V value4 = (V) Unset.UNSET;


    /**
     * Starts with one entry in slot 0, while slots 1 to 4 keep their UNSET initial values.
     */
    public FiveValuesTinyMap(K k, V v) {
        this.key0 = k;
        this.value0 = v;
    }

    /**
     * Starts empty, so every slot is UNSET.
     */
    public FiveValuesTinyMap() {
        key0 = (K) Unset.UNSET;
        value0 = (V) Unset.UNSET;
    }


    public int size() {
        // Testing value2 first splits the counts 0-2 from 3-5, so at most three comparisons are
        // needed. This relies on the packed prefix: with value0 to value2 set and value3 unset,
        // the result is 3.
        if (value2 == Unset.UNSET) {
            if (value1 == Unset.UNSET) {
                if (value0 == Unset.UNSET)
                    return 0;
                else
                    return 1;
            } else {
                return 2;
            }
        } else {
            if (value4 == Unset.UNSET){
                if (value3 == Unset.UNSET)
                    return 3;
                else
                    return 4;
            } else {
                return 5;
            }
        }
    }


    /**
     * The answer is fixed; getValueAt below is only a switch over fields, so index-based reads
     * cost no more than an iterator.
     */
    public boolean preferGetBasedIteration() {
        return true;
    }

    /**
     * Positional read over the packed slots: any pos outside 0..4, or a slot past the last entry,
     * throws NoSuchElementException instead of returning the sentinel.
     */
    public V getValueAt(int pos) {
        V ret;
        switch (pos) {
            case 0:
                ret = value0;
                break;
            case 1:
                ret = value1;
                break;
            case 2:
                ret = value2;
                break;
            case 3:
                ret = value3;
                break;
            case 4:
                ret = value4;
                break;
            default:
                throw new NoSuchElementException();
        }
        if (ret == Unset.UNSET)
            throw new NoSuchElementException();
        return ret;
    }


    public boolean isEmpty() {
        // Because entries are packed from slot 0, an unset value0 means no slot is filled.
        return value0 == Unset.UNSET;
    }

    public boolean containsKey(Object o) {
        // Stops at the first unset key, since no entry can follow it. Comparison uses the stored
        // key's equals, so the argument may be null and is simply compared.
        if (key0 == Unset.UNSET)
            return false;
        else if (key0.equals(o))
            return true;
        else if (key1 == Unset.UNSET)
            return false;
        else if (key1.equals(o))
            return true;
        else if (key2 == Unset.UNSET)
            return false;
        else if (key2.equals(o))
            return true;
        else if (key3 == Unset.UNSET)
            return false;
        else if (key3.equals(o))
            return true;
        else if (key4 == Unset.UNSET)
            return false;
        else return key4.equals(o);
    }

    public boolean containsValue(Object value) {
        // Uses Objects.equals, so a stored null value matches a null argument. Emptiness is tested
        // by identity with UNSET, which keeps a stored null distinct from an empty slot.
        if (value0 == Unset.UNSET)
            return false;
        else if (Objects.equals(value0, value))
            return true;
        else if (value1 == Unset.UNSET)
            return false;
        else if (Objects.equals(value1, value))
            return true;
        else if (value2 == Unset.UNSET)
            return false;
        else if (Objects.equals(value2, value))
            return true;
        else if (value3 == Unset.UNSET)
            return false;
        else if (Objects.equals(value3, value))
            return true;
        else if (value4 == Unset.UNSET)
            return false;
        else if (Objects.equals(value4, value))
            return true;
        else return false;
    }

    public Iterator<V> valuesIterator() {
        // An empty map returns the shared EmptyIterator.EMPTY rather than allocating an iterator.
        if (value0 != Unset.UNSET)
            return new ValuesIterator();
        else return EmptyIterator.EMPTY;
    }

    public Iterator<K> keysIterator() {
        if (value0 != Unset.UNSET)
            return new KeysIterator();
        else return EmptyIterator.EMPTY;
    }

    /**
     * The caller must pass a key already in the map; slots are tried in order with the stored
     * key's equals, and if no slot's key equals it an IllegalStateException is thrown. The old
     * value is returned and the entry count does not change.
     */
    public V replace(K key, V value) {
        if (key0.equals(key)) {
            V oldVal = value0;
            value0 = value;
            return oldVal;
        } else if (key1.equals(key)){
            V oldVal = value1;
            value1 = value;
            return oldVal;
        } else if (key2.equals(key)) {
            V oldVal = value2;
            value2 = value;
            return oldVal;
        } else if (key3.equals(key)) {
            V oldVal = value3;
            value3 = value;
            return oldVal;
        } else if (key4.equals(key)){
            V oldVal = value4;
            value4 = value;
            return oldVal;
        } else
            throw new IllegalStateException();
    }

    /**
     * Skips all key comparison and writes into the first empty slot, found with the same value
     * probes as size(); the caller guarantees the key is absent. With three entries, value2 is set
     * and value3 is unset, so the pair goes into slot 3 and this map is returned.
     */
    public TinyMap<K, V> recreateMapAdding__definitelyNotAlreadyInMap(K k, V v) {
        if (value2 == Unset.UNSET) {
            if (value1 == Unset.UNSET) {
                if (value0 == Unset.UNSET) {
                    key0 = k;
                    value0 = v;
                } else {
                    key1 = k;
                    value1 = v;
                }
            } else {
                key2 = k;
                value2 = v;
            }
            return this;
        } else {
            if (value4 == Unset.UNSET) {
                if (value3 == Unset.UNSET) {
                    key3 = k;
                    value3 = v;
                } else {
                    key4 = k;
                    value4 = v;
                }
                return this;
            } else {
                // Full with five entries, so the five stored pairs plus the new one are moved into
                // a growable map in slot order, and that map replaces this one for the caller.
                BigTinyMap<K, V> newmap = new BigTinyMap<K, V>();
                newmap.recreateMapAdding(key0, value0);
                newmap.recreateMapAdding(key1, value1);
                newmap.recreateMapAdding(key2, value2);
                newmap.recreateMapAdding(key3, value3);
                newmap.recreateMapAdding(key4, value4);
                newmap.recreateMapAdding(k, v);
                return newmap;
            }
        }
    }


    /**
     * Walks the slots and writes into the first one that is either empty or already holds an equal
     * key, so a duplicate key overwrites its value in place. For entries {a, b}, adding b replaces
     * value1 and the size stays 2, while adding c fills slot 2. The short-circuit `||` means the
     * sentinel key is never passed to equals.
     */
    public TinyMap<K, V> recreateMapAdding(K k, V v) {
        if ((value0 == Unset.UNSET) || key0.equals(k)) {
            key0 = k;
            value0 = v;
            return this;
        } else if ((value1 == Unset.UNSET) || key1.equals(k)) {
            key1 = k;
            value1 = v;
            return this;
        } else if ((value2 == Unset.UNSET) || key2.equals(k)) {
            key2 = k;
            value2 = v;
            return this;
        } else if ((value3 == Unset.UNSET) || key3.equals(k)) {
            key3 = k;
            value3 = v;
            return this;
        } else if ((value4 == Unset.UNSET) || key4.equals(k)) {
            key4 = k;
            value4 = v;
            return this;
        } else {
            BigTinyMap<K, V> newmap = new BigTinyMap<K, V>();
            newmap.recreateMapAdding(key0, value0);
            newmap.recreateMapAdding(key1, value1);
            newmap.recreateMapAdding(key2, value2);
            newmap.recreateMapAdding(key3, value3);
            newmap.recreateMapAdding(key4, value4);
            newmap.recreateMapAdding(k, v);
            return newmap;
        }
    }

    /**
     * Returns null both when the key is absent and when its stored value is null; use containsKey
     * to tell these apart.
     */
    public V get(Object o) {
        if (value0 == Unset.UNSET)
            return null;
        else if (key0.equals(o))
            return value0;
        else if (value1 == Unset.UNSET)
            return null;
        else if (key1.equals(o))
            return value1;
        else if (value2 == Unset.UNSET)
            return null;
        else if (key2.equals(o))
            return value2;
        else if (value3 == Unset.UNSET)
            return null;
        else if (key3.equals(o))
            return value3;
        else if (value4 == Unset.UNSET)
            return null;
        else if (key4.equals(o))
            return value4;
        else return null;
    }

    /**
     * Removing slot i copies every later slot down one place and clears slot 4, which keeps the
     * prefix packed. For {a, b, c}, removing a leaves key0=b, key1=c and key2 taken from the unset
     * key3, so size() then returns 2. An absent key returns null.
     */
    public V removeKey(Object o) {
        if (value0 == Unset.UNSET)
            return null;
        else if (key0.equals(o)) {
            V r = value0;
            key0 = key1;
            value0 = value1;
            key1 = key2;
            value1 = value2;
            key2 = key3;
            value2 = value3;
            key3 = key4;
            value3 = value4;
            key4 = (K) Unset.UNSET;
            value4 = (V) Unset.UNSET;
            return r;
        } else if (value1 == Unset.UNSET)
            return null;
        else if (key1.equals(o)) {
            V r = value1;
            key1 = key2;
            value1 = value2;
            key2 = key3;
            value2 = value3;
            key3 = key4;
            value3 = value4;
            key4 = (K) Unset.UNSET;
            value4 = (V) Unset.UNSET;
            return r;
        } else if (value2 == Unset.UNSET)
            return null;
        else if (key2.equals(o)) {
            V r = value2;
            key2 = key3;
            value2 = value3;
            key3 = key4;
            value3 = value4;
            key4 = (K) Unset.UNSET;
            value4 = (V) Unset.UNSET;
            return r;
        } else if (value3 == Unset.UNSET)
            return null;
        else if (key3.equals(o)) {
            V r = value3;
            key3 = key4;
            value3 = value4;
            key4 = (K) Unset.UNSET;
            value4 = (V) Unset.UNSET;
            return r;
        } else if (value4 == Unset.UNSET)
            return null;
        else if (key4.equals(o)) {
            V r = value4;
            key4 = (K) Unset.UNSET;
            value4 = (V) Unset.UNSET;
            return r;
        } else return null;
    }

    /**
     * Only the first slot whose value is Objects.equals to the argument is removed, using the same
     * shift as removeKey; any later entries with an equal value remain.
     */
    public boolean removeValue(Object value) {
        if (value0 == Unset.UNSET)
            return false;
        else if (Objects.equals(value0, value)) {
            key0 = key1;
            value0 = value1;
            key1 = key2;
            value1 = value2;
            key2 = key3;
            value2 = value3;
            key3 = key4;
            value3 = value4;
            key4 = (K) Unset.UNSET;
            value4 = (V) Unset.UNSET;
            return true;
        } else if (value1 == Unset.UNSET)
            return false;
        else if (Objects.equals(value1, value)) {
            key1 = key2;
            value1 = value2;
            key2 = key3;
            value2 = value3;
            key3 = key4;
            value3 = value4;
            key4 = (K) Unset.UNSET;
            value4 = (V) Unset.UNSET;
            return true;
        } else if (value2 == Unset.UNSET)
            return false;
        else if (Objects.equals(value2, value)) {
            key2 = key3;
            value2 = value3;
            key3 = key4;
            value3 = value4;
            key4 = (K) Unset.UNSET;
            value4 = (V) Unset.UNSET;
            return true;
        } else if (value3 == Unset.UNSET)
            return false;
        else if (Objects.equals(value3, value)) {
            key3 = key4;
            value3 = value4;
            key4 = (K) Unset.UNSET;
            value4 = (V) Unset.UNSET;
            return true;
        } else if (value4 == Unset.UNSET)
            return false;
        else if (Objects.equals(value4, value)) {
            key4 = (K) Unset.UNSET;
            value4 = (V) Unset.UNSET;
            return true;
        } else return false;
    }


    /**
     * The returned set is a live view over these fields, so remove, removeAll and clear change the
     * map. A map that is empty at the time of the call gets Collections.emptySet() instead, which
     * will not show entries added later.
     */
    public Set<K> allKeys() {
        if (key0 != Unset.UNSET) {
            return new Set<K>() {
                public int size() {
                    return FiveValuesTinyMap.this.size();
                }

                public boolean isEmpty() {
                    return FiveValuesTinyMap.this.isEmpty();
                }

                public boolean contains(Object o) {
                    return FiveValuesTinyMap.this.containsKey(o);
                }

                public Iterator<K> iterator() {
                    return keysIterator();
                }

                // The switch starts at the highest filled index and falls through to 0. For size 3
                // it writes a[2], a[1] and a[0], then stops at the break.
                public Object[] toArray() {
                    Object[] a = new Object[size()];
                    switch(a.length) {
                        case 0: break;
                        case 5: a[4] = key4;
                        case 4: a[3] = key3;
                        case 3: a[2] = key2;
                        case 2: a[1] = key1;
                        case 1: a[0] = key0; break;
                        default: throw new IllegalStateException();
                    }
                    return a;
                }

                // The array is reallocated whenever its length differs from size(), whether larger
                // or smaller, so the result always has exactly size() elements with no trailing
                // null.
                public <T> T[] toArray(T[] ts) {
                    int size = size();
                    if (ts.length != size)
                        ts = (T[]) Array.newInstance(ts.getClass().getComponentType(), size);
                    Object[] a = ts;
                    switch(a.length) {
                        case 0: break;
                        case 5: a[4] = key4;
                        case 4: a[3] = key3;
                        case 3: a[2] = key2;
                        case 2: a[1] = key1;
                        case 1: a[0] = key0; break;
                        default: throw new IllegalStateException();
                    }
                    return (T[]) a;
                }

                public boolean add(K k) {
                    throw new UnsupportedOperationException();
                }

                // Goes through removeKey, so the map shifts its remaining entries.
                public boolean remove(Object o) {
                    return removeKey(o) != null;
                }

                public boolean containsAll(Collection<?> c) {
                    for (Object o : c) {
                        if (!contains(o))
                            return false;
                    }
                    return true;
                }

                public boolean addAll(Collection<? extends K> ks) {
                    throw new UnsupportedOperationException();
                }

                public boolean retainAll(Collection<?> c) {
                    throw new UnsupportedOperationException();
                }

                // Tries every element of c and reports true if any call to removeKey returned
                // non-null.
                public boolean removeAll(Collection<?> c) {
                    boolean r = false;
                    for (Object o : c)
                        r |= removeKey(o) != null;
                    return r;
                }

                public void clear() {
                    FiveValuesTinyMap.this.clear();
                }
            };
        } else
            return Collections.emptySet();
    }

    /**
     * Private to the map and reached only through the clear methods of the views.
     */
    private void clear() {
        key0 = (K) Unset.UNSET;
        value0 = (V) Unset.UNSET;
        key1 = (K) Unset.UNSET;
        value1 = (V) Unset.UNSET;
        key2 = (K) Unset.UNSET;
        value2 = (V) Unset.UNSET;
        key3 = (K) Unset.UNSET;
        value3 = (V) Unset.UNSET;
        key4 = (K) Unset.UNSET;
        value4 = (V) Unset.UNSET;
    }

    /**
     * Live view of the values in slot order, with the same write-through behaviour as allKeys.
     * When the map is empty at call time it returns Collections.emptyList() instead, which does
     * not track later additions.
     */
    public Collection<V> allValues() {
        if (key0 != Unset.UNSET) {
            return new Collection<V>() {
                public int size() {
                    return FiveValuesTinyMap.this.size();
                }

                public boolean isEmpty() {
                    return FiveValuesTinyMap.this.isEmpty();
                }

                public boolean contains(Object o) {
                    return FiveValuesTinyMap.this.containsValue(o);
                }

                public Iterator<V> iterator() {
                    return valuesIterator();
                }

                // Uses the same descending fall-through fill as the key set's toArray.
                public Object[] toArray() {
                    Object[] a = new Object[size()];
                    switch(a.length) {
                        case 0: break;
                        case 5: a[4] = value4;
                        case 4: a[3] = value3;
                        case 3: a[2] = value2;
                        case 2: a[1] = value1;
                        case 1: a[0] = value0;
                            break;
                        default: throw new IllegalStateException();
                    }
                    return a;
                }

                public <T> T[] toArray(T[] ts) {
                    int size = size();
                    if (ts.length != size)
                        ts = (T[]) Array.newInstance(ts.getClass().getComponentType(), size);
                    Object[] a = ts;
                    switch(a.length) {
                        case 0: break;
                        case 5: a[4] = value4;
                        case 4: a[3] = value3;
                        case 3: a[2] = value2;
                        case 2: a[1] = value1;
                        case 1: a[0] = value0;
                            break;
                        default: throw new IllegalStateException();
                    }
                    return (T[]) a;
                }

                public boolean add(V k) {
                    throw new UnsupportedOperationException();
                }

                // Removes only the first entry holding an equal value, together with its key.
                public boolean remove(Object o) {
                    return removeValue(o);
                }

                public boolean containsAll(Collection<?> c) {
                    for (Object o : c) {
                        if (!contains(o))
                            return false;
                    }
                    return true;
                }

                public boolean addAll(Collection<? extends V> ks) {
                    throw new UnsupportedOperationException();
                }

                public boolean retainAll(Collection<?> c) {
                    throw new UnsupportedOperationException();
                }

                // Each element of c removes at most one matching entry, and the result is true if
                // any removal happened.
                public boolean removeAll(Collection<?> c) {
                    boolean r = false;
                    for (Object o : c)
                        r |= removeValue(o);
                    return r;
                }

                public void clear() {
                    FiveValuesTinyMap.this.clear();
                }
            };
        } else
            return Collections.emptyList();
    }

    /**
     * upto is the slot that next() will return, or -1 once iteration is finished. remove() uses it
     * to find the slot returned last, which is upto-1. These iterators read the map's fields
     * directly, so changing the map outside remove() while iterating moves entries beneath them.
     */
    public abstract class AbstractIterator implements Iterator {
        int upto;

        /**
         * An empty map starts the iterator as already finished.
         */
        public AbstractIterator() {
            if (value0 == Unset.UNSET)
                upto = -1;
            else
                upto = 0;
        }

        public boolean hasNext() {
            return upto >= 0;
        }

        public abstract Object next();

        public void remove() {
            // Once iteration is finished, the last entry returned was at size()-1, so upto is set
            // to size() to point just past it. On an empty map this makes upto 0, which then
            // throws.
            if (upto == -1)
                upto = size();
            // removes the entry before upto by shifting the later entries down
            switch (upto) {
                // upto 0 means next() has not returned anything yet, so there is no entry to
                // remove.
                case 0: throw new IllegalStateException();
                // The cases fall through on purpose: entering at upto = k copies slots k..4 down
                // one place, which overwrites slot k-1. For example, upto 2 copies 2→1, 3→2 and
                // 4→3.
                case 1: key0 = key1;
                        value0 = value1;
                case 2: key1 = key2;
                        value1 = value2;
                case 3: key2 = key3;
                        value2 = value3;
                case 4: key3 = key4;
                        value3 = value4;
                // upto 5 is reachable only through the finished-iteration branch with five
                // entries; removing slot 4 needs no shift, just the clearing below.
                case 5: break;
                default:
                    throw new NoSuchElementException();
            }
            // Slot 4 is always empty after a removal, so it is cleared in every case.
            key4 = (K) Unset.UNSET;
            value4 = (V) Unset.UNSET;
            // upto moves down with the shifted entries, so the following next() returns the entry
            // that came after the removed one. If it now points past the end, for example after
            // removing the last entry, it goes back to -1 so the iterator stays finished.
            if (upto > size())
                upto = -1;
            else
                upto--;
        }
    }

    private final class ValuesIterator extends AbstractIterator {
        /**
         * Returns the slot at upto. It advances to the following slot only when that slot's value
         * is set, and otherwise marks the iterator finished with -1.
         */
        public Object next() {
            switch (upto) {
                case 0: upto = (value1 != Unset.UNSET)? 1 : -1; return value0;
                case 1: upto = (value2 != Unset.UNSET)? 2 : -1; return value1;
                case 2: upto = (value3 != Unset.UNSET)? 3 : -1; return value2;
                case 3: upto = (value4 != Unset.UNSET)? 4 : -1; return value3;
                case 4: upto = -1; return value4;
                default:    throw new NoSuchElementException();
            }
        }
    }

    private final class KeysIterator extends AbstractIterator {
        public Object next() {
            switch (upto) {
                // Presence is tested on the value slots, as everywhere else in the map, even
                // though the keys are what gets returned.
                case 0: upto = (value1 != Unset.UNSET)? 1 : -1; return key0;
                case 1: upto = (value2 != Unset.UNSET)? 2 : -1; return key1;
                case 2: upto = (value3 != Unset.UNSET)? 3 : -1; return key2;
                case 3: upto = (value4 != Unset.UNSET)? 4 : -1; return key3;
                case 4: upto = -1; return key4;
                default:    throw new NoSuchElementException();
            }
        }
    }
}
