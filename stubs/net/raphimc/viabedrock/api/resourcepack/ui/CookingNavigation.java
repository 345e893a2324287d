// Stand-in for the translator's recipe book tab navigation. Tab 1 lists every recipe; tabs 2, 3 and 4
// list food, items and blocks and are there only with entries; tab 5, the search tab, is there only in
// layout 2, and a forced layout has none. A move steps over the tabs that are there and wraps around.
package net.raphimc.viabedrock.api.resourcepack.ui;

import java.util.ArrayList;
import java.util.List;

public final class CookingNavigation {
    private CookingNavigation() {
    }

    public static Move moveTab(final boolean forcedLayout, final int layout, final int foodCount,
                               final int itemCount, final int blockCount, final int leftTab, final int delta) {
        final List<Integer> tabs = new ArrayList<>(List.of(1));
        if (foodCount > 0) tabs.add(2);
        if (itemCount > 0) tabs.add(3);
        if (blockCount > 0) tabs.add(4);
        if (!forcedLayout && layout == 2) tabs.add(5);
        // A tab that is not there counts as the first.
        final int position = Math.max(0, tabs.indexOf(leftTab));
        final int tab = tabs.get(Math.floorMod(position + delta, tabs.size()));
        return new Move(tab, tab != leftTab);
    }

    /** The tab to show, and whether it differs from the one shown. */
    public record Move(int tab, boolean refresh) {
    }
}
