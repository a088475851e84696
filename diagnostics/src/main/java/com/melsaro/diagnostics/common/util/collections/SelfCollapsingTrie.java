package com.melsaro.diagnostics.common.util.collections;

import com.melsaro.diagnostics.common.util.collections.tinymaps.SingleValueTinyMap;
import com.melsaro.diagnostics.common.util.collections.tinymaps.TinyMap;

import java.util.HashSet;
import java.util.Set;

public abstract class SelfCollapsingTrie {
    /**
     * A segment equal to WILDCARD is taken as already collapsed, so real resource names must never
     * match it.
     */
    public final static String WILDCARD = "*",//                this name needs to conflict with no resource name.
            PATH_SEPARATOR = "/"; //             the primary delimiter of path segments
    private final static char PATH_SEPARATOR_CHAR = PATH_SEPARATOR.charAt(0);
    private final static String WILDCARD_PLUS_PATH_SEPARATOR = WILDCARD + PATH_SEPARATOR;

    protected SelfCollapsingTrieNode root;

    public SelfCollapsingTrie() {
        root = createNode(0, ""); // if creating new node, the empty name is irrelevant
    }

    protected SelfCollapsingTrieNode createNode(int depth, String name) {
        return new SelfCollapsingTrieNode(depth);
    }

    /**
     * Required hook into children number.
     * @param depth    ranges from the lowest possible (0) to the highest possible.
     *          <br><i>depth = number of slash delimiters in name without trailing characters<i>
     * @return         the number of children which are allowable for given depth
     */
    protected abstract int findLimit(short depth);

    /**
     * Override this method if you wish to do something with the collapsing nodes before you lose all sight of them.
     * @param nodeDepth   ranges from lowest possible for given app (0) to the highest possible
     *          <br><i>depth = number of slash delimiters in name without trailing characters<i>
     * @param context     the name built so far, EXCLUDING the dropped nodes
     * @param droppedKids the set of child names of the node about to collapse
     */
    protected void aboutToCollapse(short nodeDepth, String context, Set<String> droppedKids) {
    }

    public interface LeafWatcher {
        /**
         * Callback method for traversing a collapsing trie.
         * @param name this is the completed name of a leaf node.
         */
        public void watchLeaf(String name);
    }


    /**
     * Passes every complete leaf node name to the {@link LeafWatcher#watchLeaf(String)} callback
     * so that terminal nodes may read all of the data stored in this Trie in flat form.
     * @param callback the callback handler
     */
    public void traverse(LeafWatcher callback) {
        if (!root.isLeaf())
            root.traverse("", callback);
    }

    /**
     * Interns the given path into the trie and returns its reduced form, in which
     * collapsed path segments are replaced by the wildcard.
     *
     * @param name  the path to reduce; only paths starting with the path separator are reduced.
     *
     * @return the reduced path, or NAME itself if it is null, empty or does not start with the path separator.
     */
    public String reduce(String name) {
        // A relative or empty path is returned unchanged and nothing is recorded for it.
        if (name == null || name.length() == 0
                || name.charAt(0) != PATH_SEPARATOR_CHAR)
            return name;
        else {
            StringBuilder sb = new StringBuilder(name.length());
            sb.append(PATH_SEPARATOR_CHAR);
            // The leading separator is consumed here, so the root sees "a/b" for "/a/b".
            root.intern(name.substring(1), sb);
            return sb.toString();
        }
    }

    protected class SelfCollapsingTrieNode {
        protected TinyMap<String, SelfCollapsingTrieNode> children;
        protected SelfCollapsingTrieNode aggregate;
        /**
         * Stored as a short, so depths above 32767 would wrap.
         */
        protected final short DEPTH; /* the number of slashes back up to the root node. 0 indicates we are the root */

        public SelfCollapsingTrieNode(int depth) {
            DEPTH = (short) depth;
        }

        /**
         * A node counts as a leaf only when it has neither named children nor a wildcard
         * aggregate.
         */
        protected boolean isLeaf() {
            return children == null && aggregate == null;
        }

        protected boolean isCollapsed() {
            return aggregate != null;
        }

        void traverse(String context, LeafWatcher callback) {
            if (isCollapsed()) /*      all my possible children are governed by my WILDCARD,
                                       so walk into it with appropriately extended name.                      */
                aggregate.traverse(context + PATH_SEPARATOR + WILDCARD, callback);
            else {
                if (children == null)
                    callback.watchLeaf(context);
                else {
                    for (String name : children.allKeys()) {
                        children.get(name).traverse(context + PATH_SEPARATOR_CHAR + name, callback);
                    }
                }
            }
        }

        /**
         * Replaces all named children with a single wildcard node that has all of their subtrees
         * merged into it; this cannot be undone.
         */
        private void collapse(StringBuilder context) {
            if (!isCollapsed()) {
                aggregate = createNode(DEPTH + 1, WILDCARD);
                if (children != null) {
                    for (SelfCollapsingTrieNode kid : children.allValues())
                        aggregate.merge(kid, context);
                    children = null;
                }
            }
        }


        private void accomodate(String name, SelfCollapsingTrieNode entry, StringBuilder context) {
            if (!isCollapsed()) {
                if (children == null)
                    children = new SingleValueTinyMap<String, SelfCollapsingTrieNode>(name, entry);
                else
                    children = children.recreateMapAdding__definitelyNotAlreadyInMap(name, entry);

                // The limit is checked only after the insertion, so a node may briefly hold
                // limit+1 children before collapsing.
                if (children.size() > findLimit(DEPTH)) {
                    Set<String> kids = children.allKeys();

                    aboutToCollapse(DEPTH, context.toString(), kids);
                    collapse(context);
                }
            } else
                aggregate.merge(entry, context);
        }

        /** merges a NEW_ENTRY and all of it's subnodes into THIS_ENTRY
         * either by direct insertion (if we have a free kid ID left)
         * or by aggregation (if we have no more kid IDs.)
         *
         */
        @SuppressWarnings({"TypeMayBeWeakened"})
        private void merge(SelfCollapsingTrieNode cousin, StringBuilder context) {
            // A wildcard on the merged-in side forces this side to collapse too, so that the two
            // trees stay comparable.
            if (cousin.isCollapsed()) {
                if (children != null) {
                    // our children are about to be folded into the wildcard
                    Set<String> kids = new HashSet<String>(children.allKeys());
                    kids.add(WILDCARD);
                    aboutToCollapse(DEPTH, context.toString(), kids);
                }
                collapse(context);
                aggregate.merge(cousin.aggregate, context);
            } else {
                TinyMap<String, SelfCollapsingTrieNode> cousins = cousin.children;
                // if cuzzie has no children, nothing to do
                if (cousins != null)
                    for (String name : cousins.allKeys())
                        if (children != null && children.get(name) != null)
                            children.get(name).merge(cousins.get(name), context);
                        else
                            accomodate(name, cousins.get(name), context);
            }
        }

        /**
         * Appends the reduced form of suffix to context, creating or collapsing nodes on the way;
         * a trailing separator is dropped.
         */
        void intern(String suffix, StringBuilder context) {
            int k = suffix.indexOf(PATH_SEPARATOR_CHAR);
            String trunk;
            String tail;
            if (k < 0) {
                trunk = suffix;
                tail = null;
            }
            else {
                trunk = suffix.substring(0, k);
                tail = suffix.substring(k + 1);
                if (tail.length()== 0)
                    tail = null;
            }
            SelfCollapsingTrieNode child = null;
            // now snag the kid
            if (! isCollapsed()){
                child = (children==null) ? null : children.get(trunk);

                if (child == null)
                {
                    // An incoming "*" segment collapses this level instead of adding a child named
                    // "*".
                    if (trunk.equals(WILDCARD))
                        collapse(context);
                    else
                    {
                        child = createNode(DEPTH+1, trunk);
                        accomodate(trunk, child, context);
                    }
                }
            }

            // Checked again because accomodate may have just collapsed this node while adding the
            // new child.
            if (isCollapsed())
            {
                if (tail == null)
                    context.append(WILDCARD);
                else
                {
                    context.append(WILDCARD_PLUS_PATH_SEPARATOR);
                    aggregate.intern(tail, context);
                }
            }
            else
            {
                // this branch handles a name which is explicitly non-aggregated
                context.append(trunk);
                if (tail != null) {
                    context.append(PATH_SEPARATOR_CHAR);
                    child.intern(tail, context);
                }
            }
        }
    }
}
