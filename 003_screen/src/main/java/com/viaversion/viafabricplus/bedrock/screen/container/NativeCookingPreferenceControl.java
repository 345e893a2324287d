package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiToggle;

import net.raphimc.viabedrock.api.resourcepack.ui.CookingUi;
import net.raphimc.viabedrock.protocol.model.FurnaceOptions;

/**
 * A toggle bound to one furnace preference. index is the authored selection for tab and layout,
 * and -1 for filtering.
 */
record NativeCookingPreferenceControl(Kind kind, int index) {
    static NativeCookingPreferenceControl parse(final NativeUiScene.Node node) {
        // Non-toggles yield null. A toggle without a boolean toggle_state, or with inventory or
        // recipe properties, is rejected.
        if (!node.type().equals("toggle")) return null;
        final var state = node.properties().get("toggle_state");
        if (state == null || !state.isJsonPrimitive() || !state.getAsJsonPrimitive().isBoolean()
                || node.properties().has("inventory_slot")
                || node.properties().has("inventory_actions")
                || node.properties().has("recipe_actions")
                || node.properties().has("inventory_command")) {
            throw new IllegalArgumentException("Unbound native cooking preference");
        }
        final var selected = switch (node.string("toggle_name", "")) {
            case "navigation_tab" -> Kind.TAB;
            case "toggle.enable_filtering" -> Kind.FILTER;
            case "layout_toggle" -> Kind.LAYOUT;
            default -> throw new IllegalArgumentException("Unsupported native cooking toggle group");
        };
        final var toggle = NativeUiToggle.parse(node.properties());
        // The authored index must be 1 to 5 for a tab and 1 to 2 for a layout. Filtering needs
        // none.
        if (selected != Kind.FILTER && (toggle.forcedIndex() < 1
                || toggle.forcedIndex() > (selected == Kind.TAB ? 5 : 2))) {
            throw new IllegalArgumentException("Native preference has no authored selection index");
        }
        final var input = NativeUiInput.parse(node.properties());
        if (input.options().wildcardScope() == NativeUiInput.Scope.GLOBAL
                || input.mappings().stream().anyMatch(mapping -> mapping.scope() == NativeUiInput.Scope.GLOBAL)
                || input.hoverBindings().stream().anyMatch(mapping -> mapping.scope() == NativeUiInput.Scope.GLOBAL)) {
            throw new IllegalArgumentException("Unsupported native global button reinjection");
        }
        return new NativeCookingPreferenceControl(selected, selected == Kind.FILTER ? -1 : toggle.forcedIndex());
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
        // The group must match the kind, and for tab and layout the index must match too, since &&
        // binds tighter than ||.
        if (change.group() != NativeUiInput.symbol(group) || kind != Kind.FILTER && change.index() != index) {
            throw new IllegalArgumentException("Native preference event differs from its control");
        } else if (kind == Kind.LAYOUT && forcedLayout) {
            throw new IllegalArgumentException("Unsupported forced native layout preference");
        }
        // Only the field for this kind changes. The others are copied from current.
        return new FurnaceOptions(
                current.furnaceType(),
                kind == Kind.TAB ? change.index() : current.leftTab(),
                kind == Kind.FILTER ? change.checked() : current.filtering(),
                kind == Kind.LAYOUT ? change.index() : current.layout()
        );
    }

    /**
     * Captures the book's current tab, filtering and effective layout for the given furnace
     * family.
     */
    static FurnaceOptions snapshot(final CookingUi.Family family, final CookingUi.Book book) {
        final int type = switch (family) {
            case FURNACE -> 1;
            case BLAST_FURNACE -> 2;
            case SMOKER -> 3;
        };
        return new FurnaceOptions(type, book.tab(), book.filtering(), book.effectiveLayout());
    }

    enum Kind {
        TAB,
        FILTER,
        LAYOUT
    }
}
