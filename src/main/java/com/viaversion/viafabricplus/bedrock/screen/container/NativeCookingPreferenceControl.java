/*
 * Parses and applies a cooking-screen toggle that is bound to a tab, the filter switch or the
 * recipe-book layout. parse checks a toggle node's authored state, group, selection index and
 * pointer mappings, and returns null for nodes that are not toggles. The two options methods turn
 * a click into new FurnaceOptions, either from the cooking book snapshot or from current options
 * plus a toggle change event, and change only the field the kind owns. snapshot gives the
 * unchanged values. Each mismatch throws IllegalArgumentException.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiToggle;

import java.util.Set;

import net.raphimc.viabedrock.api.resourcepack.ui.CookingUi;
import net.raphimc.viabedrock.protocol.model.FurnaceOptions;

record NativeCookingPreferenceControl(NativeCookingPreferenceControl.Kind kind, int index, boolean checked) {
    private static final Set<String> MAPPING_FIELDS = Set.of("from_button_id", "to_button_id", "mapping_type", "ignored", "consume_event");

    static NativeCookingPreferenceControl parse(NativeUiScene.Node node) {
        if (!node.type().equals("toggle")) return null;
        final JsonElement state = node.properties().get("toggle_state");
        // A toggle must carry a boolean toggle_state and button_mappings, and it must not also
        // claim a slot, recipe actions or an inventory command.
        if (state == null || !state.isJsonPrimitive() || !state.getAsJsonPrimitive().isBoolean() || !node.properties().has("button_mappings") || node.properties().has("inventory_slot") || node.properties().has("inventory_actions") || node.properties().has("recipe_actions") || node.properties().has("inventory_command")) throw new IllegalArgumentException("Unbound native cooking preference");
        final var kind = switch (node.string("toggle_name", "")) {
            case "navigation_tab" -> Kind.TAB;
            case "toggle.enable_filtering" -> Kind.FILTER;
            case "layout_toggle" -> Kind.LAYOUT;
            default -> throw new IllegalArgumentException("Unsupported native cooking toggle group");
        };
        final int index;
        if (kind != Kind.FILTER) {
            final JsonElement value = node.properties().get("toggle_group_forced_index");
            // The index must be a JSON number whose text is one digit, 1 to 5 for tabs and 1 or 2
            // for layout, so 3 passes for a tab while 3.0 or 6 throws.
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber() || !value.getAsString().matches(kind == Kind.TAB ? "[1-5]" : "[12]")) throw new IllegalArgumentException("Native preference has no authored selection index");
            index = value.getAsInt();
        } else index = -1;
        boolean pointer = false;
        for (final JsonElement entry : node.properties().getAsJsonArray("button_mappings")) {
            final JsonObject mapping = entry.getAsJsonObject();
            // Both flags must be JSON booleans before ignored is read; each remaining mapping must
            // turn a press of button.menu_select into button.menu_select.
            for (final var flag : Set.of("ignored", "consume_event")) if (mapping.has(flag) && (!mapping.get(flag).isJsonPrimitive() || !mapping.get(flag).getAsJsonPrimitive().isBoolean())) throw new IllegalArgumentException("Invalid native preference mapping state");
            if (mapping.has("ignored") && mapping.get("ignored").getAsBoolean()) continue;
            if (!MAPPING_FIELDS.containsAll(mapping.keySet()) || !"button.menu_select".equals(NativeUiScene.string(mapping, "from_button_id", "")) || !"button.menu_select".equals(NativeUiScene.string(mapping, "to_button_id", "")) || !"pressed".equals(NativeUiScene.string(mapping, "mapping_type", "")) || (mapping.has("consume_event") && !mapping.get("consume_event").getAsBoolean())) throw new IllegalArgumentException("Unsupported native preference input");
            pointer = true;
        }
        // At least one non-ignored mapping is required, so a toggle whose mappings are all ignored
        // is rejected.
        if (!pointer) throw new IllegalArgumentException("Native preference has no pointer input");
        return new NativeCookingPreferenceControl(kind, index, state.getAsBoolean());
    }

    FurnaceOptions options(CookingUi.Family family, CookingUi.Book book) {
        final int type = furnaceType(family);
        // With a forced layout, a layout click is rejected before the state check.
        if (kind == Kind.LAYOUT && book.forcedRecipeBookLayout()) throw new IllegalArgumentException("Unsupported forced native layout preference");
        // The toggle's authored state must match the current cooking snapshot
        final boolean expected = switch (kind) { case TAB -> book.tab() == index; case FILTER -> book.filtering(); case LAYOUT -> book.effectiveLayout() == index; };
        if (checked != expected) throw new IllegalArgumentException("Native preference differs from its cooking snapshot");
        // The click selects this tab or layout, or flips filtering: a checked filter toggle with
        // filtering on yields filtering off. Every other field comes from the book.
        return new FurnaceOptions(type,
                kind == Kind.TAB ? index : book.tab(),
                kind == Kind.FILTER ? !checked : book.filtering(),
                kind == Kind.LAYOUT ? index : book.effectiveLayout());
    }

    FurnaceOptions options(
            final FurnaceOptions current,
            final boolean forcedLayout,
            final NativeUiToggle.Change change
    ) {
        final var group = switch (kind) {
            case TAB -> "navigation_tab";
            case FILTER -> "toggle.enable_filtering";
            case LAYOUT -> "layout_toggle";
        };
        // The change must belong to this toggle's group and, for tabs and layouts, carry this
        // toggle's index; the filter takes its new value from change.checked() instead of flipping
        // it.
        if (change.group() != NativeUiInput.symbol(group) || kind != Kind.FILTER && change.index() != index) {
            throw new IllegalArgumentException("Native preference event differs from its control");
        } else if (kind == Kind.LAYOUT && forcedLayout) {
            throw new IllegalArgumentException("Unsupported forced native layout preference");
        }
        // The furnace type is carried over from current, and only the field of this kind is
        // replaced.
        return new FurnaceOptions(
                current.furnaceType(),
                kind == Kind.TAB ? change.index() : current.leftTab(),
                kind == Kind.FILTER ? change.checked() : current.filtering(),
                kind == Kind.LAYOUT ? change.index() : current.layout()
        );
    }

    static FurnaceOptions snapshot(final CookingUi.Family family, final CookingUi.Book book) {
        return new FurnaceOptions(furnaceType(family), book.tab(), book.filtering(), book.effectiveLayout());
    }

    /**
     * Maps each cooking family to the furnace type number that FurnaceOptions carries; the switch
     * names every family, so adding one to the enum breaks compilation here.
     */
    private static int furnaceType(final CookingUi.Family family) {
        return switch (family) {
            case FURNACE -> 1;
            case BLAST_FURNACE -> 2;
            case SMOKER -> 3;
        };
    }

    enum Kind { TAB, FILTER, LAYOUT }
}
