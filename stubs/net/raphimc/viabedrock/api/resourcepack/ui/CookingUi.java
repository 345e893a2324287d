// Stand-in for the translator's cooking screen model: the furnace families and the recipe book state.
package net.raphimc.viabedrock.api.resourcepack.ui;

public interface CookingUi {
    enum Family {
        FURNACE,
        BLAST_FURNACE,
        SMOKER
    }

    /** The recipe book as the server last confirmed it; tabs and layouts count from 1. */
    record Book(boolean forcedRecipeBookLayout, int foodCount, int itemCount, int blockCount, int tab,
                boolean filtering, int effectiveLayout) {
    }
}
