/*
 * Tracks the interactive controls of a laid-out native container screen and turns pointer and
 * button input into node events. refresh walks the layout tree and keys each button, toggle or
 * mapped node by its path of identities. It keeps an existing Entry when its definitions are
 * unchanged, so input and toggle state survive a rebuild, and then orders Frames from the topmost
 * draw down. pointer and button read those frames and the shared pointer coordinates, feed
 * per-control state or the router, and return a Result of events, while navigate moves focus over
 * interactive targets. Frames start empty, so refresh must run before input has any effect.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiFocus;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInputRouter;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScroll;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiToggle;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class NativeContainerInput {
    private final NativeUiInputRouter<List<Identity>> router = new NativeUiInputRouter<>();
    private final NativeUiFocus.History history = new NativeUiFocus.History();
    /**
     * Keyed by identity path from the last refresh; collect compares the next tree against it so
     * matching controls keep their Entry.
     */
    private Map<List<Identity>, Entry> entries = Map.of();
    /**
     * Every node of the last tree by path, not only controls, so any old node can be mapped to its
     * replacement.
     */
    private Map<List<Identity>, NativeUiScene.Node> nodes = Map.of();
    /**
     * Only draws whose node has an Entry, topmost first; pointer relies on this order to block
     * lower frames once one consumes.
     */
    private List<Frame> frames = List.of();
    private NativeUiLayout.Box root;
    /**
     * Held by reference, so refresh must swap it for the node's replacement, or it becomes null
     * when its path vanished.
     */
    private NativeUiScene.Node focused;
    /**
     * Stays -1 until the first pointer call; button reuses the last pointer position for its hit
     * tests.
     */
    private float pointerX = -1.0F;
    private float pointerY = -1.0F;

    void refresh(final NativeUiLayout.Box root, final List<NativeUiPresentation.Draw> draws) {
        final var current = new LinkedHashMap<List<Identity>, Entry>();
        final var indexed = new IdentityHashMap<NativeUiScene.Node, Entry>();
        final var replacements = new IdentityHashMap<NativeUiScene.Node, NativeUiScene.Node>();
        final var nodes = new HashMap<List<Identity>, NativeUiScene.Node>();
        collect(root, List.of(), 0, List.of(), current, indexed, replacements, nodes);
        // collect reads the old maps while walking, so they are replaced only after it returns; if
        // an Entry constructor throws, the old state stays in place.
        this.nodes = nodes;
        entries = current;
        // Drops router state for controls whose path no longer exists.
        router.retain(current.keySet());
        this.root = root;
        if (focused != null) {
            // A focused node with no counterpart in the new tree becomes null.
            focused = replacements.get(focused);
        }
        // targets() reads the new root, so root must be assigned before this call.
        history.remap(replacements, targets());
        // Frames are ordered topmost draw first
        final var frames = new ArrayList<Frame>();
        for (final var draw : draws.reversed()) {
            final var entry = indexed.get(draw.box().node());
            // Draws whose node had no Entry collected are skipped.
            if (entry != null) frames.add(new Frame(entry, draw.enabled()));
        }
        this.frames = List.copyOf(frames);
    }

    /**
     * Depth-first walk in which parent is the enclosing node's key and occurrence separates
     * siblings with equal identities; ancestors lists clip regions innermost first.
     */
    private void collect(
            final NativeUiLayout.Box box,
            final List<Identity> parent,
            final int occurrence,
            final List<NativeUiInput.Ancestor> ancestors,
            final Map<List<Identity>, Entry> current,
            final Map<NativeUiScene.Node, Entry> indexed,
            final Map<NativeUiScene.Node, NativeUiScene.Node> replacements,
            final Map<List<Identity>, NativeUiScene.Node> nodes
    ) {
        final var node = box.node();
        final var path = new ArrayList<>(parent);
        path.add(identity(node, occurrence));
        final var key = List.copyOf(path);
        nodes.put(key, node);
        final var previousNode = this.nodes.get(key);
        // Recorded for every node present in both trees, so focus and history can follow any node,
        // not only controls.
        if (previousNode != null) replacements.put(previousNode, node);
        if (node.type().equals("button") || node.type().equals("toggle") || node.properties().has("button_mappings")) {
            final var definition = NativeUiInput.parse(node.properties());
            final var toggleDefinition = node.type().equals("toggle") ? NativeUiToggle.parse(node.properties()) : null;
            final var previous = entries.get(key);
            final Entry entry;
            // Reuse needs the same path and equal parsed definitions; then hover, press and toggle
            // state carry over and only node and geometry are updated.
            if (previous != null && previous.definition.equals(definition) && Objects.equals(previous.toggleDefinition, toggleDefinition)) {
                entry = previous;
                replacements.put(previous.node, node);
                entry.node = node;
            } else {
                entry = new Entry(key, node, definition, toggleDefinition);
            }
            // The toggle_state property is read only when the node object is new or the Entry was
            // recreated, and bindChecked runs only when it differs from the last seen binding, so
            // a repeated unchanged value does not override a local toggle.
            if (toggleDefinition != null && (previousNode != node || previous != entry)) {
                final var value = node.properties().get("toggle_state");
                // Anything but a JSON boolean yields null, which leaves the checked state alone
                // but clears the remembered binding.
                final Boolean binding = value != null && value.isJsonPrimitive()
                        && value.getAsJsonPrimitive().isBoolean()
                        ? value.getAsBoolean() : null;
                if (binding != null && !binding.equals(entry.binding)) entry.toggle.bindChecked(binding);
                entry.binding = binding;
            }
            // Writes the effective checked state back into the node's properties.
            if (toggleDefinition != null) node.properties().addProperty("toggle_state", entry.toggle.checked());
            entry.geometry = new NativeUiInput.Geometry(bounds(box.bounds()), ancestors);
            current.put(key, entry);
            indexed.put(node, entry);
        }

        // This node's Ancestor goes first, then the outer ones, keeping the list innermost-first.
        final var nested = new ArrayList<NativeUiInput.Ancestor>();
        // A scroll node clips to its viewport rather than its full bounds, and carries track
        // bounds when the descendant named by scrollbar_track is found.
        final var track = node.scroll()
                ? NativeUiScroll.descendant(box, node.string("scrollbar_track", "")) : null;
        nested.add(new NativeUiInput.Ancestor(
                bounds(node.scroll() ? box.scrollViewport() : box.bounds()),
                node.scroll() || node.flag("clips_children", false),
                node.scroll(),
                track == null ? null : bounds(track.bounds())
        ));
        nested.addAll(ancestors);
        final var occurrences = new HashMap<Identity, Integer>();
        for (final var child : box.children()) {
            // merge returns the updated count, so the first sibling with a given identity gets 0
            // and the next 1; three otherwise identical slots get occurrences 0, 1 and 2.
            final var next = occurrences.merge(identity(child.node(), 0), 1, Integer::sum) - 1;
            collect(child, key, next, List.copyOf(nested), current, indexed, replacements, nodes);
        }
    }

    /**
     * Missing properties become the text null through String.valueOf, so an absent property and a
     * JSON null give the same identity.
     */
    private static Identity identity(final NativeUiScene.Node node, final int occurrence) {
        return new Identity(
                node.name(),
                node.type(),
                String.valueOf(node.properties().get("inventory_slot")),
                String.valueOf(node.properties().get("collection")),
                String.valueOf(node.properties().get("collection_index")),
                occurrence
        );
    }

    private static NativeUiInput.Bounds bounds(final NativeUiLayout.Rect rect) {
        return new NativeUiInput.Bounds(rect.x(), rect.y(), rect.width(), rect.height());
    }

    /**
     * Hit-tests each frame topmost first, counting a point as inside only within both its bounds
     * and every ancestor clip; after any frame returns result 1, all lower frames get the blocked
     * flag, as do all frames when the frame or the call is disabled.
     */
    Result pointer(final double x, final double y, final boolean enabled) {
        pointerX = (float) x;
        pointerY = (float) y;
        final var events = new ArrayList<Event>();
        boolean consumed = false;
        for (final var frame : frames) {
            final var entry = frame.entry;
            final boolean inside = entry.geometry.bounds().contains(pointerX, pointerY)
                    && entry.geometry.insideClip(pointerX, pointerY);
            final var result = entry.input.pointer(
                    entry.hovered,
                    inside,
                    consumed || !frame.enabled || !enabled,
                    0
            );
            entry.hovered = result.hover().hovered();
            // Toggle changes caused by hover are reported before that frame's button events.
            if (entry.toggle != null) change(entry, entry.toggle.hover(entry.hovered), events);
            for (final var button : result.hover().events()) button(entry, button, frame.enabled, events);
            consumed |= result.result() == 1;
        }
        return new Result(consumed, List.copyOf(events));
    }

    Result button(final String source, final boolean pressed, final int mode, final long nanos, final boolean active) {
        // An empty source returns an unconsumed empty Result without touching the router.
        if (source.isEmpty()) return new Result(false, List.of());
        final var controls = new ArrayList<NativeUiInputRouter.Control<List<Identity>>>();
        for (final var frame : frames) {
            final var entry = frame.entry;
            // Control state bit flags: hovered = 2, focused = 128
            final int flags = (frame.enabled && active ? 124 : 28)
                    | (entry.hovered ? 2 : 0)
                    | (focused == entry.node ? 128 : 0);
            final var context = new NativeUiInput.Context(
                    flags,
                    mode,
                    pointerX,
                    pointerY,
                    entry.geometry.bounds().contains(pointerX, pointerY),
                    entry.geometry.insideClip(pointerX, pointerY),
                    entry.geometry.insideAlternate(flags, pointerX, pointerY),
                    false,
                    nanos,
                    0
            );
            // Controls reach the router in frame order, topmost first.
            controls.add(new NativeUiInputRouter.Control<>(entry.key, entry.input, context));
        }
        final var result = router.dispatch(NativeUiInput.symbol(source), pressed, controls);
        final var enabled = new HashMap<List<Identity>, Boolean>();
        // Each event's enabled flag is looked up by key and matches the flag used to build that
        // control's context.
        for (final var frame : frames) enabled.put(frame.entry.key, frame.enabled && active);
        final var events = new ArrayList<Event>();
        for (final var event : result.events()) {
            button(entries.get(event.key()), event.button(), enabled.get(event.key()), events);
        }
        return new Result(result.consumed(), List.copyOf(events));
    }

    /**
     * Applies the event to a toggle first, then emits it unless its scope is VIEW; a GLOBAL scope
     * throws after the toggle update.
     */
    private void button(
            final Entry entry,
            final NativeUiInput.ButtonEvent button,
            final boolean enabled,
            final List<Event> events
    ) {
        if (entry.toggle != null) change(entry, entry.toggle.button(button, enabled), events);
        if (button.scope() == NativeUiInput.Scope.GLOBAL) {
            throw new IllegalArgumentException("Unsupported native global button reinjection");
        } else if (button.scope() != NativeUiInput.Scope.VIEW) {
            events.add(new Event(entry.node, button, null));
        }
    }

    /**
     * The change is passed through sibling to every toggle entry, including the one that produced
     * it, and each node's toggle_state is rewritten; a single Event carries the change for the
     * source node.
     */
    private void change(final Entry entry, final NativeUiToggle.Change change, final List<Event> events) {
        if (change == null) return;
        for (final var sibling : entries.values()) {
            if (sibling.toggle == null) continue;
            sibling.toggle.sibling(change);
            sibling.node.properties().addProperty("toggle_state", sibling.toggle.checked());
        }
        events.add(new Event(entry.node, null, change));
    }

    /**
     * Returns false and keeps focus when NativeUiFocus.next finds no target; otherwise focus moves
     * to the target's node and history records the choice.
     */
    boolean navigate(final NativeUiFocus.Direction direction, final float width, final float height) {
        final var target = NativeUiFocus.next(targets(), focused, direction, width, height, history);
        if (target == null) return false;
        focused = target.box().node();
        history.select(target);
        return true;
    }

    private List<NativeUiFocus.Target> targets() {
        // No targets exist before the first refresh sets a root.
        return root == null ? List.of() : NativeUiFocus.targets(root, NativeUiScene.Node::interactive);
    }

    NativeUiScene.Node focused() {
        return focused;
    }

    /**
     * Compares nodes by reference; a node with no frame in the current draw list counts as not
     * enabled.
     */
    boolean enabled(final NativeUiScene.Node node) {
        return frames.stream().anyMatch(frame -> frame.entry.node == node && frame.enabled);
    }

    boolean captures(final String source) {
        return router.captures(NativeUiInput.symbol(source));
    }

    /**
     * occurrence keeps paths unique when siblings share every other field.
     */
    private record Identity(String name, String type, String slot, String collection, String index, int occurrence) {
    }

    record Event(NativeUiScene.Node node, NativeUiInput.ButtonEvent button, NativeUiToggle.Change change) {
        /**
         * Returns -1 when collection_index is missing, not a JSON number, written with a fraction
         * or exponent, or outside int range.
         */
        int collectionIndex() {
            final var value = node.properties().get("collection_index");
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) return -1;
            final var encoded = value.getAsString();
            // Only plain integer literals are accepted
            if (encoded.indexOf('.') >= 0 || encoded.indexOf('e') >= 0 || encoded.indexOf('E') >= 0) return -1;
            try {
                final var integer = new BigInteger(encoded);
                // A bitLength of at most 31 covers -2147483648 through 2147483647; 2147483648 has
                // 32 bits and gives -1.
                return integer.bitLength() <= 31 ? integer.intValue() : -1;
            } catch (final NumberFormatException invalid) {
                return -1;
            }
        }
    }

    record Result(boolean consumed, List<Event> events) {
    }

    /**
     * Per-control state that survives refreshes while its key and definitions stay the same; node
     * and geometry are replaced on each refresh.
     */
    private static final class Entry {
        private final List<Identity> key;
        private NativeUiScene.Node node;
        private final NativeUiInput definition;
        private final NativeUiToggle toggleDefinition;
        private final NativeUiInput.State input;
        private final NativeUiToggle.State toggle;
        private NativeUiInput.Geometry geometry;
        private boolean hovered;
        /**
         * Last toggle_state seen in the node's properties, null if absent or not a boolean.
         */
        private Boolean binding;

        private Entry(
                final List<Identity> key,
                final NativeUiScene.Node node,
                final NativeUiInput definition,
                final NativeUiToggle toggleDefinition
        ) {
            this.key = key;
            this.node = node;
            this.definition = definition;
            this.toggleDefinition = toggleDefinition;
            final var options = definition.options();
            // Rejects setups the router path here cannot serve: any GLOBAL scope, a VIEW scope on
            // any target but button.menu_select, and modal or controller-specific options.
            if (options.wildcardScope() == NativeUiInput.Scope.GLOBAL
                    || definition.mappings().stream()
                    .anyMatch(mapping -> mapping.scope() == NativeUiInput.Scope.GLOBAL)
                    || definition.hoverBindings().stream()
                    .anyMatch(mapping -> mapping.scope() == NativeUiInput.Scope.GLOBAL)) {
                throw new IllegalArgumentException("Unsupported native global button reinjection");
            } else if ((options.wildcard() && options.wildcardScope() == NativeUiInput.Scope.VIEW)
                    || definition.mappings().stream().anyMatch(mapping -> mapping.scope() == NativeUiInput.Scope.VIEW
                    && mapping.target() != NativeUiInput.symbol("button.menu_select"))
                    || definition.hoverBindings().stream()
                    .anyMatch(mapping -> mapping.scope() == NativeUiInput.Scope.VIEW
                            && mapping.target() != NativeUiInput.symbol("button.menu_select"))) {
                throw new IllegalArgumentException("Unsupported native view-owned input");
            } else if (options.modal() || options.inlineModal() || options.alwaysHandleControllerDirection()
                    || options.preventTouchInput() || options.gamepadDeflectionMode()) {
                throw new IllegalArgumentException("Unsupported native input screen dispatch");
            }
            this.input = new NativeUiInput.State(definition);
            // The toggle state is always built with 0 as its second argument, so a toggle in a
            // named grid collection without a forced index is rejected.
            if (toggleDefinition != null && toggleDefinition.forcedIndex() < 0
                    && !node.string("toggle_grid_collection_name", "").isEmpty()) {
                throw new IllegalArgumentException("Unsupported native toggle collection index");
            }
            this.toggle = toggleDefinition == null ? null : new NativeUiToggle.State(toggleDefinition, 0);
        }
    }

    /**
     * enabled comes from the draw, so the same entry can change between enabled and disabled
     * across refreshes.
     */
    private record Frame(Entry entry, boolean enabled) {
    }
}
