/*
 * Chooses which child subtrees of native UI nodes show for the current control state, and flattens
 * a laid-out box tree into a draw list. updateSliderStates walks scene nodes and writes the
 * visible property inside slider and slider_box state branches. draws walks layout boxes, folds
 * opacity down the tree, drops unselected state children and scrollbar parts that have nothing to
 * scroll, then orders the result by layer. Both paths find state children through properties
 * ending in _control whose string values are child node names.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/** State-dependent visibility and draw ordering for native UI component subtrees. */
public final class NativeUiPresentation {
    /**
     * Property names whose values name the state children of slider and of slider_box nodes.
     */
    private static final List<String> SLIDER_STATES = List.of("default_control", "hover_control");
    private static final List<String> THUMB_STATES = List.of(
        "default_control", "hover_control", "locked_control", "indent_control");

    private NativeUiPresentation() {}

    /** Shows only the selected state child of slider and slider box nodes; returns whether any visibility changed. */
    public static boolean updateSliderStates(
        final NativeUiScene.Node root,
        final Predicate<NativeUiScene.Node> hovered,
        final Predicate<NativeUiScene.Node> selected
    ) {return updateSliderStates(root, true, true, false, null, hovered, selected);}

    private static boolean updateSliderStates(
        final NativeUiScene.Node node, final boolean inheritedVisible, final boolean inheritedEnabled,
        final boolean stateBranch, final Boolean activeState,
        final Predicate<NativeUiScene.Node> hovered, final Predicate<NativeUiScene.Node> selected
    ) {
        // A state child takes its visibility from whether it is the selected state; deeper nodes
        // in a state branch prefer visible_when_active and fall back to visible.
        final boolean ownVisible = activeState != null ? activeState :
            stateBranch ? node.flag("visible_when_active", node.flag("visible", true)) : node.flag("visible", true);
        final boolean visible = inheritedVisible && ownVisible && !node.flag("ignored", false);
        boolean changed = false;
        // Only nodes in a state branch get visible written, and only when it differs, so the
        // return value reports real changes.
        if (stateBranch && node.flag("visible", true) != visible) {
            node.properties().addProperty("visible", visible);
            changed = true;
        }
        final boolean enabled = inheritedEnabled && node.flag("enabled", true);
        final List<String> states = switch (node.type()) {
            case "slider" -> SLIDER_STATES;
            case "slider_box" -> THUMB_STATES;
            default -> List.of();
        };
        String selectedName = "";
        if (!states.isEmpty()) {
            // A slider_box picks locked when disabled, then indent when selected, then hover, then
            // default; a slider picks only hover or default. Example: an enabled, hovered,
            // unselected slider_box selects hover_control, so the child it names becomes active
            // and the children named by the other three properties become inactive.
            final String selectedProperty = node.type().equals("slider_box") ?
                !enabled ? "locked_control" : selected.test(node) ? "indent_control" :
                    hovered.test(node) ? "hover_control" : "default_control" :
                hovered.test(node) ? "hover_control" : "default_control";
            selectedName = node.string(selectedProperty, "");
        }
        for (final NativeUiScene.Node child : node.children()) {
            Boolean active = null;
            // The first state property whose value matches the child's name decides; a child named
            // by none keeps its current branch and gets no forced state.
            for (final String state : states) {
                final String name = node.string(state, "");
                if (!name.isEmpty() && name.equals(child.name())) {
                    active = name.equals(selectedName);
                    break;
                }
            }
            changed |= updateSliderStates(child, visible, enabled, stateBranch || active != null, active,
                hovered, selected);
        }
        return changed;
    }

    /** Flattens boxes into layer order, leaving out the children of unselected control states. */
    public static List<Draw> draws(final NativeUiLayout.Box root, final Predicate<NativeUiLayout.Box> hovered) {
        // Current and potential opacity both come from the node's alpha, with 1 as fallback.
        return draws(root, hovered, node -> new Opacity(node.number("alpha", 1.0F), node.number("alpha", 1.0F)));
    }

    /** Flattens boxes using an externally supplied opacity for every node. */
    public static List<Draw> draws(
        final NativeUiLayout.Box root, final Predicate<NativeUiLayout.Box> hovered,
        final Function<NativeUiScene.Node, Opacity> opacity
    ) {
        final List<Draw> result = new ArrayList<>();
        // The hidden set is shared by identity across the whole walk, so scrollbar parts hidden at
        // a scroll node are skipped when reached later.
        collect(root, new Opacity(1.0F, 1.0F), true, hovered, opacity, Collections.newSetFromMap(new IdentityHashMap<>()), result);
        // List.sort is stable, so boxes on the same layer keep their depth-first order.
        result.sort(Comparator.comparingDouble(draw -> draw.box().layer()));
        return result;
    }

    private static void collect(
        final NativeUiLayout.Box box, final Opacity inheritedAlpha, final boolean inheritedEnabled,
        final Predicate<NativeUiLayout.Box> hovered, final Function<NativeUiScene.Node, Opacity> opacity,
        final Set<NativeUiScene.Node> hidden, final List<Draw> result
    ) {
        final NativeUiScene.Node node = box.node();
        if (hidden.contains(node)) return;
        if (!node.flag("visible", true) || node.flag("ignored", false)) return;
        // A scroll node with a zero scroll maximum hides its combined track panel, or its track
        // and box separately when no panel is found, unless scrollbar_always_visible is set.
        if (node.scroll() && !node.flag("scrollbar_always_visible", false)
            && NativeUiScroll.maximum(box) == 0.0F) {
            final NativeUiLayout.Box panel = NativeUiScroll.descendant(
                box, node.string("scroll_box_and_track_panel", ""));
            if (panel != null) hidden.add(panel.node());
            else for (final String property : List.of("scrollbar_track", "scrollbar_box")) {
                final NativeUiLayout.Box control = NativeUiScroll.descendant(box, node.string(property, ""));
                if (control != null) hidden.add(control.node());
            }
        }
        final Opacity local = opacity.apply(node);
        // Each local factor is clamped to [0,1] and multiplied in; for example, inherited 0.5 with
        // local 0.4 gives 0.2.
        final Opacity alpha = new Opacity(
            inheritedAlpha.current * Math.clamp(local.current, 0.0F, 1.0F),
            inheritedAlpha.potential * Math.clamp(local.potential, 0.0F, 1.0F));
        final boolean enabled = inheritedEnabled && node.flag("enabled", true);
        // A box is drawn when its potential is above zero, even if its current alpha is zero.
        if (alpha.potential > 0.0F) result.add(new Draw(box, alpha.current, alpha.potential, enabled));
        // Without propagate_alpha, children get the alpha this node received and skip its own
        // factor.
        final Opacity childAlpha = node.flag("propagate_alpha", false) ? alpha : inheritedAlpha;
        // A zero potential means nothing below can show, so the subtree is cut off here.
        if (childAlpha.potential == 0.0F) return;
        final boolean isHovered = node.interactive() && hovered.test(box);
        final Set<String> excluded = new HashSet<>();
        // Every type except slider and slider_box, toggles included, chooses among default, hover,
        // pressed and locked children. pressed_control is never the selected property here, so its
        // child is excluded unless it has the selected name.
        if (!node.type().equals("slider") && !node.type().equals("slider_box")) select(
            node, excluded, !enabled ? "locked_control" : isHovered ? "hover_control" : "default_control",
            "default_control", "default_control", "hover_control", "pressed_control", "locked_control");
        if (node.type().equals("toggle")) {
            final String state = node.flag("toggle_state", false) ? "checked" : "unchecked";
            // Example: a checked, disabled, hovered toggle looks up checked_locked_hover_control
            // and falls back to checked_control when that is unset.
            select(node, excluded, state + (!enabled ? "_locked" : "") + (isHovered ? "_hover" : "") + "_control",
                state + "_control", "checked_control", "unchecked_control",
                "checked_hover_control", "unchecked_hover_control",
                "checked_locked_control", "unchecked_locked_control",
                "checked_locked_hover_control", "unchecked_locked_hover_control");
        } if (node.type().equals("slider")) {
            select(node, excluded, isHovered ? "background_hover_control" : "background_control",
                "background_control", "background_control", "background_hover_control");
            select(node, excluded, isHovered ? "progress_hover_control" : "progress_control",
                "progress_control", "progress_control", "progress_hover_control");
        }
        // An edit_box that has an input property leaves out its text and placeholder children.
        if (node.type().equals("edit_box") && node.properties().has("input")) {
            excluded.add(node.string("text_control", ""));
            excluded.add(node.string("place_holder_control", ""));
        }
        for (final NativeUiLayout.Box child : box.children()) {
            if (excluded.contains(child.node().name())) continue;
            collect(child, childAlpha, enabled, hovered, opacity, hidden, result);
        }
    }

    private static void select(
        final NativeUiScene.Node node, final Set<String> excluded,
        final String selectedProperty, final String fallbackProperty, final String... states
    ) {
        // Every other named state is excluded; unnamed states and children named by no state stay
        // drawn.
        String selected = node.string(selectedProperty, "");
        if (selected.isEmpty()) selected = node.string(fallbackProperty, "");
        for (final String state : states) {
            final String name = node.string(state, "");
            if (!name.isEmpty() && !name.equals(selected)) excluded.add(name);
        }
    }

    /** Current visible alpha and the potential alpha factor of the subtree. */
    public record Opacity(float current, float potential) {}

    /** A box to draw with its folded alpha, potential and enabled state. */
    public record Draw(NativeUiLayout.Box box, float alpha, float potential, boolean enabled) {}
}
