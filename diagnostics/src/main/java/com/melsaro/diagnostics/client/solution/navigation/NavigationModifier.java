package com.melsaro.diagnostics.client.solution.navigation;

import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.rc.retroweaver.runtime.ClassLiteral;
import com.rc.retroweaver.runtime.Enum_;

import javax.swing.JPopupMenu;

/**
 * Part of the Solution, {@link NavigationModifier} allows customizing screen-centric
 * navigation items in any {@link Screen} that supports popup menus.
 * <p/>
 * When a screen wants to display a popup menu, it asks the navigation modifier to
 * modify the menu, passing in itself and the current
 * {@link com.melsaro.diagnostics.client.feature.Feature}. The navigation
 * modifier uses the screen and feature context to determine which target is to be used
 * as the default target.
 *
 * @see Screen
 */
public interface NavigationModifier extends SolutionElement {

    /**
     * Modify the items in the specified menu according to the specified screen context.
     * 
     * @param menu The menu to be modified
     * @param screen The screen making the request
     * @param feature The feature context in which the request is made
     */
    void modifyMenu(JPopupMenu menu, Screen screen, Feature feature);

    /**
     * Return the default target as determined by the specified context.
     *
     * @param screen The screen making the request
     * @param feature The feature context in which the request is made
     *
     * @return The {@link Target} to use as the default Target in this context
     */
    Target getDefaultTarget(Screen screen, Feature feature);

    /**
     * Return the preferred placement (location) for this modifier's menu items.
     * 
     * @return The preferred placement
     */
    Placement getPreferredPlacement();

    //
    //---------------------------------------
    // Nested Types

    /**
     * Enumeration of possible menu placement values
     */
    final class Placement extends Enum_ {
        /**
         * Ordinals follow declaration order, top to bottom. values() relies on VALUES keeping
         * that same order.
         */
        public static final Placement TOP = new Placement("TOP", 0);
        public static final Placement MIDDLE = new Placement("MIDDLE", 1);
        public static final Placement BOTTOM = new Placement("BOTTOM", 2);
        private static final Placement[] VALUES = {TOP, MIDDLE, BOTTOM};

        /**
         * Return all placement values in declaration order.
         *
         * @return A copy of the placement values
         */
        public static final Placement[] values() {
            // Returns a clone so callers cannot change the shared array.
            return VALUES.clone();
        }

        /**
         * Return the placement with the specified name.
         *
         * @param name The placement name
         * @return The matching placement
         */
        public static Placement valueOf(String name) {
            // Looks up the value by its exact constant name, such as "TOP".
            return (Placement) Enum_.valueOf(ClassLiteral.getClass("com/melsaro/diagnostics/client/solution/navigation/NavigationModifier$Placement"), name);
        }

        /**
         * Private constructor for this enumeration.
         *
         * @param name The enumeration's name
         * @param ord  The enumeration's ID number
         */
        private Placement(String name, int ord) {
            super(name, ord);
        }
    } // end of enum Placement
}
