/*
 * Recognises the two left-panel tab navigation targets of a cooking screen and turns their button
 * events into furnace option changes. mapped and host classify nodes by their parsed mappings, and
 * transition asks CookingNavigation.moveTab for the next tab using the book's forced layout and
 * its food, item and block counts.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.Set;

import net.raphimc.viabedrock.api.resourcepack.ui.CookingNavigation;
import net.raphimc.viabedrock.api.resourcepack.ui.CookingUi;
import net.raphimc.viabedrock.protocol.model.FurnaceOptions;

final class NativeCookingNavigation {
    static final Set<String> TARGETS = Set.of(
            "button.left_panel_tab_decrement",
            "button.left_panel_tab_increment"
    );

    private NativeCookingNavigation() {
    }

    static boolean supports(final int target) {
        return target == NativeUiInput.symbol("button.left_panel_tab_decrement")
                || target == NativeUiInput.symbol("button.left_panel_tab_increment");
    }

    /**
     * Throws when a navigation mapping does not consume its input; otherwise reports whether any
     * mapping targets navigation.
     */
    static boolean mapped(final NativeUiScene.Node node) {
        final var mappings = NativeUiInput.parse(node.properties()).mappings();
        if (mappings.stream().anyMatch(mapping -> supports(mapping.target()) && !mapping.consume())) {
            throw new IllegalArgumentException("Unsupported mixed native navigation and inventory dispatch");
        }
        return mappings.stream().anyMatch(mapping -> supports(mapping.target()));
    }

    /**
     * A host is an input_panel or screen node whose only input is navigation: no wildcard, no
     * hover bindings, and at least one mapping, all of them supported.
     */
    static boolean host(final NativeUiScene.Node node) {
        if (!Set.of("input_panel", "screen").contains(node.type())) return false;
        final var input = NativeUiInput.parse(node.properties());
        return !input.options().wildcard() && input.hoverBindings().isEmpty()
                && !input.mappings().isEmpty()
                && input.mappings().stream().allMatch(mapping -> supports(mapping.target()));
    }

    static Transition transition(
            final FurnaceOptions current,
            final CookingUi.Book book,
            final NativeUiInput.ButtonEvent event
    ) {
        // Non-navigation targets throw, and events that are not transitions leave the options
        // unchanged with no refresh requested.
        if (!supports(event.target())) {
            throw new IllegalArgumentException("Unknown native cooking navigation action");
        } else if (!event.transition()) {
            return new Transition(current, false);
        }
        // Decrement moves the tab by -1 and increment by +1.
        final int delta = event.target() == NativeUiInput.symbol("button.left_panel_tab_decrement") ? -1 : 1;
        final var next = CookingNavigation.moveTab(
                book.forcedRecipeBookLayout(),
                current.layout(),
                book.foodCount(),
                book.itemCount(),
                book.blockCount(),
                current.leftTab(),
                delta
        );
        // Only leftTab changes, and only when moveTab reports a refresh; otherwise the current
        // options come back unchanged.
        return new Transition(next.refresh()
                ? new FurnaceOptions(current.furnaceType(), next.tab(), current.filtering(), current.layout())
                : current, next.refresh());
    }

    record Transition(FurnaceOptions options, boolean refresh) {
    }
}
