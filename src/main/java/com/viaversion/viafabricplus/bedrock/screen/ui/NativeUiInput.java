/*
 * Parses a JSON property object into unmodifiable button mappings, hover bindings and options,
 * then applies them to button and pointer input through a per-component State. State keeps one
 * phase per mapping at the same index as the mapping list, plus press history per source for
 * double-press detection. Both dispatch and suppress read and update that history before scanning
 * mappings, so a given press or release should reach a State through one of them, not both, or the
 * history advances twice. Geometry and Bounds compute the clip and alternate-scope answers that
 * callers pass in through Context.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public record NativeUiInput(Options options, List<Mapping> mappings, List<HoverBinding> hoverBindings) {
    public static NativeUiInput parse(final JsonObject properties) {
        final List<Mapping> mappings = new ArrayList<>();
        final List<HoverBinding> hover = new ArrayList<>();
        boolean wildcard = false;
        Scope wildcardScope = Scope.DEFAULT;
        // A missing or non-array button_mappings gives no mappings and no hover bindings, but the
        // options below are still read.
        final JsonElement entries = properties.get("button_mappings");
        if (entries != null && entries.isJsonArray()) for (final JsonElement value : entries.getAsJsonArray()) {
            if (!value.isJsonObject()) continue;
            final JsonObject mapping = value.getAsJsonObject();
            if (flag(mapping, "ignored", false)) continue;
            final String source = string(mapping, "from_button_id");
            final String target = string(mapping, "to_button_id");
            // Absent, non-string or unknown values fall to the default branch, because string
            // returns "" for anything that is not a JSON string.
            final Kind kind = switch (string(mapping, "mapping_type")) {
                case "global" -> Kind.GLOBAL;
                case "double_pressed" -> Kind.DOUBLE_PRESSED;
                case "focused" -> Kind.FOCUSED;
                default -> Kind.PRESSED;
            };
            final Scope scope = switch (string(mapping, "scope")) {
                case "view" -> Scope.VIEW;
                case "global" -> Scope.GLOBAL;
                default -> Scope.DEFAULT;
            };
            // Entries whose source is "any" need no target and add no mapping; the last such entry
            // decides the wildcard scope.
            if (source.equals("any")) {
                wildcard = true;
                wildcardScope = scope;
                continue;
            }
            // An entry with only a target and the PRESSED kind, which includes an unset
            // mapping_type, becomes a hover binding; any other incomplete entry is dropped.
            if (source.isEmpty() || target.isEmpty()) {
                if (source.isEmpty() && !target.isEmpty() && kind == Kind.PRESSED)
                    hover.add(new HoverBinding(symbol(target), scope));
                continue;
            }
            final Condition condition = switch (string(mapping, "input_mode_condition")) {
                case "not_gamepad" -> Condition.NOT_GAMEPAD;
                case "gamepad" -> Condition.GAMEPAD;
                default -> Condition.ANY;
            };
            // handle_select, handle_deselect and consume_event are passed true as fallback, every
            // other mapping flag false.
            mappings.add(new Mapping(symbol(source), symbol(target), kind, scope,
                flag(mapping, "button_up_right_of_first_refusal", false),
                flag(mapping, "handle_select", true), flag(mapping, "handle_deselect", true),
                flag(mapping, "alternate_input_scope", false), flag(mapping, "consume_event", true),
                condition, flag(mapping, "ignore_input_scope", false)));
        }
        final Options options = new Options(
            wildcardScope, flag(properties, "always_handle_pointer", false),
            flag(properties, "always_handle_controller_direction", false), wildcard,
            flag(properties, "always_listen_to_input", false), flag(properties, "modal", false),
            flag(properties, "inline_modal", false), flag(properties, "hover_enabled", true),
            flag(properties, "consume_hover_events", true), flag(properties, "prevent_touch_input", false),
            flag(properties, "gamepad_deflection_mode", false)
        );
        // The mapping list is unmodifiable, so the phase array that State sizes from it always
        // matches its length.
        return new NativeUiInput(options, List.copyOf(mappings), List.copyOf(hover));
    }

    /**
     * Returns "" for absent keys, JSON null, arrays, objects, and primitives that are not strings
     * such as numbers or booleans.
     */
    private static String string(final JsonObject properties, final String key) {
        final JsonElement value = properties.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
            ? value.getAsString() : "";
    }

    private static boolean flag(final JsonObject properties, final String key, final boolean fallback) {
        return NativeUiScene.flag(properties, key, fallback);
    }

    /**
     * Hashes the UTF-8 bytes: starting from a fixed seed, each byte is XORed in and the result
     * multiplied by a fixed constant, with int overflow wrapping. Equal strings always give equal
     * ints, which dispatch compares in place of button ids; different strings can collide.
     */
    public static int symbol(final String value) {
        int result = 0x811C9DC5;
        for (final byte octet : value.getBytes(StandardCharsets.UTF_8)) result = (result ^ Byte.toUnsignedInt(octet)) * 0x01000193;
        return result;
    }

    public final static class State {
        private final NativeUiInput definition;
        /**
         * Per mapping at the same index: 1 after an admitted press, 0 after an admitted release, 2
         * after the mapping was rejected or suppressed.
         */
        private final int[] phases;
        /**
         * Press history keyed by source symbol, created on the first call that needs it for that
         * source.
         */
        private final Map<Integer, PressHistory> presses = new HashMap<>();

        public State(final NativeUiInput definition) {
            this.definition = definition;
            phases = new int[definition.mappings.size()];
        }

        public int phase(final int index) {
            return phases[index];
        }

        /**
         * Returns at the first admitted mapping, leaving later mappings' phases untouched. An
         * admitted mapping sets result to 1 if it consumes and 2 if not, except that with bit 0 of
         * handlerMask set result keeps its earlier value.
         */
        public Dispatch dispatch(final int source, final boolean pressed, final Context context) {
            final List<ButtonEvent> events = new ArrayList<>();
            int result = 0;
            // The wildcard event goes out for every input with previous phase 2 and sets result to
            // 1, but any matching mapping that is later rejected resets result to 0.
            if (definition.options.wildcard) {
                events.add(event(source, source, 2, pressed, context.mode, definition.options.wildcardScope, false, false));
                result = 1;
            }
            // Computed once before the scan so press history advances once per call, however many
            // mappings share the source.
            final boolean doubled = doublePress(source, pressed, context);
            for (int index = 0; index < definition.mappings.size(); index++) {
                final Mapping mapping = definition.mappings.get(index);
                // Without touch fallback, doubled input reaches only DOUBLE_PRESSED mappings and
                // other input only the remaining kinds; with touchFallback the right side is
                // always true, so mappings are examined only on doubled input.
                if (mapping.source != source || doubled != (mapping.kind == Kind.DOUBLE_PRESSED || context.touchFallback)) continue;
                // GAMEPAD mappings pass only in mode 3, NOT_GAMEPAD mappings only outside it, and
                // ANY mappings pass both checks.
                final boolean condition = mapping.condition != Condition.NOT_GAMEPAD || context.mode != 3;
                final boolean gamepad = mapping.condition != Condition.GAMEPAD || context.mode == 3;
                // In touch fallback ordinary stays true even for doubled input, so PRESSED
                // mappings fire there and DOUBLE_PRESSED mappings do not.
                final boolean ordinary = !doubled || context.touchFallback;
                final boolean admitted = condition && gamepad && switch (mapping.kind) {
                    case GLOBAL -> true;
                    case DOUBLE_PRESSED -> !ordinary && admits(mapping, pressed, phases[index], context);
                    case PRESSED -> ordinary && admits(mapping, pressed, phases[index], context);
                    // GLOBAL and FOCUSED skip admits, so scope, clip and release rules do not
                    // apply to them; FOCUSED needs bit 0x80 or bit 0x02 in flags.
                    case FOCUSED -> (context.flags & 0x82) != 0;
                };
                if (admitted) {
                    final int previous = phases[index];
                    phases[index] = pressed ? 1 : 0;
                    events.add(event(mapping.source, mapping.target, previous, pressed, context.mode,
                        mapping.scope, mapping.handleSelect, mapping.handleDeselect));
                    if ((context.handlerMask & 1) == 0) result = mapping.consume ? 1 : 2;
                    // A press admitted by a first-refusal mapping asks the caller to capture this
                    // source, which the router uses to send the matching release here first.
                    return new Dispatch(result, List.copyOf(events),
                        pressed && mapping.firstRefusal ? List.of(source) : List.of());
                }
                // Phase 2 blocks the first-refusal release path in admits until a later admitted
                // press sets the phase to 1.
                phases[index] = 2;
                result = 0;
            }
            return new Dispatch(result, List.copyOf(events), List.of());
        }

        /**
         * forcedOut clears hover whatever inside says and always yields result 1. Otherwise result
         * is 1 only when hovered, consume_hover_events is on, and either the state is unchanged or
         * bit 0 of handlerMask is clear. Binding events are built only on a change, with source 0,
         * previous 0 and no transition.
         */
        public Hover hover(final boolean previous, final boolean inside, final boolean forcedOut, final int handlerMask) {
            final boolean hovered = !forcedOut && inside;
            final boolean changed = previous != hovered;
            final List<ButtonEvent> events = new ArrayList<>();
            if (changed) for (final HoverBinding binding : definition.hoverBindings)
                events.add(new ButtonEvent(0, binding.target, 0, hovered, false, 0, binding.scope, false, false));
            final boolean handled = hovered && (!changed || (handlerMask & 1) == 0);
            return new Hover(!forcedOut && (!handled || !definition.options.consumeHoverEvents) ? 0 : 1,
                hovered, changed, List.copyOf(events));
        }

        public Pointer pointer(final boolean previous, final boolean inside, final boolean forcedOut, final int handlerMask) {
            // With hover disabled no events are built and the previous hover state is reported as
            // unchanged with result 0.
            if (!definition.options.hoverEnabled) return new Pointer(0, new Hover(0, previous, false, List.of()), false);
            final Hover hover = hover(previous, inside, forcedOut, handlerMask);
            // Pointer delivery survives forcedOut only with always_handle_pointer; a delivered
            // pointer with bit 0 of handlerMask set replaces the hover result with 0.
            final boolean deliverPointer = !forcedOut || definition.options.alwaysHandlePointer;
            return new Pointer(deliverPointer && (handlerMask & 1) != 0 ? 0 : hover.result, hover, deliverPointer);
        }

        /**
         * Marks every mapping that dispatch would have examined as 2 without building events, so a
         * later release cannot take the first-refusal path.
         */
        public void suppress(final int source, final boolean pressed, final Context context) {
            final boolean doubled = doublePress(source, pressed, context);
            for (int index = 0; index < definition.mappings.size(); index++) {
                final Mapping mapping = definition.mappings.get(index);
                if (mapping.source == source && doubled == (mapping.kind == Kind.DOUBLE_PRESSED || context.touchFallback)) phases[index] = 2;
            }
        }

        private boolean admits(final Mapping mapping, final boolean pressed, final int previous, final Context context) {
            // With ignore_input_scope and bit 0x20 in flags, the scope, clip and release checks
            // are all skipped.
            if (mapping.ignoreScope && (context.flags & 0x20) != 0) return true;
            final boolean admitted = mapping.alternateScope ? context.insideAlternate :
                (context.flags & 2) != 0 || definition.options.alwaysListenToInput && context.inside;
            // Outside mode 3 the point must also be inside the clip. The second branch lets a
            // first-refusal mapping accept the release of a press it admitted, meaning phase 1,
            // even after the pointer has left its scope.
            return admitted && (context.mode == 3 || context.insideClip) || !pressed && mapping.firstRefusal && previous == 1;
        }

        /**
         * Tracks only sources that have a DOUBLE_PRESSED mapping, unless touchFallback is set.
         * Example: a press at 0 ns at (0,0) sets phase 1 and its release returns false. A second
         * press 300,000,000 ns later at (3,4) is 5 units away and inside the window, so it returns
         * true and sets phase 2. Its release returns true and resets phase to 0, so a third press
         * starts a new pair.
         */
        private boolean doublePress(final int source, final boolean pressed, final Context context) {
            if (!context.touchFallback && definition.mappings.stream().noneMatch(mapping ->
                mapping.source == source && mapping.kind == Kind.DOUBLE_PRESSED)) return false;
            final PressHistory history = presses.computeIfAbsent(source, _ -> new PressHistory());
            if (!pressed) {
                if (history.phase != 2) return false;
                history.phase = 0;
                return true;
            }
            final float dx = context.x - history.x;
            final float dy = context.y - history.y;
            final float distance = (float) Math.sqrt(dx * dx + dy * dy);
            final boolean doubled = history.phase != 0 &&
                context.nanos - history.nanos <= 499_999_999L && distance < 10.0F;
            history.phase = doubled ? 2 : 1;
            history.nanos = context.nanos;
            history.x = context.x;
            history.y = context.y;
            return doubled;
        }

        /**
         * transition is true when the new state matches the activation for the mode (release in
         * mode 2, press otherwise) and the previous phase was not already that value. For example,
         * in mode 2 a release after phase 1 is a transition, but a press after phase 0 is not.
         */
        private static ButtonEvent event(final int source, final int target, final int previous,
            final boolean pressed, final int mode, final Scope scope, final boolean select, final boolean deselect) {
            final int activation = mode == 2 ? 0 : 1;
            return new ButtonEvent(source, target, previous, pressed,
                (pressed ? 1 : 0) == activation && previous != activation, mode, scope, select, deselect);
        }

        private static final class PressHistory {
            private int phase;
            private long nanos;
            private float x;
            private float y;
        }
    }

    public record Bounds(float x, float y, float width, float height) {
        public boolean contains(final float pointX, final float pointY) {
            // Edges are inclusive, so a point exactly at x + width counts as inside.
            return pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height;
        }
    }

    public record Ancestor(Bounds bounds, boolean clip, boolean scroll, Bounds alternateTrack) {}

    public record Geometry(Bounds bounds, List<Ancestor> ancestors) {
        public boolean insideClip(final float x, final float y) {
            // Only the first clipping ancestor in list order decides; with none the point counts
            // as inside.
            for (final Ancestor parent : ancestors) if (parent.clip) return parent.bounds.contains(x, y);
            return true;
        }

        /**
         * False with no ancestors, or when the first ancestor scrolls and the point is outside its
         * alternate track or it has none. Otherwise true, unless flags has both bits 0x4 and 0x8
         * and the point lies within this component's own bounds.
         */
        public boolean insideAlternate(final int flags, final float x, final float y) {
            if (ancestors.isEmpty()) return false;
            final Ancestor parent = ancestors.getFirst();
            if (parent.scroll && (parent.alternateTrack == null || !parent.alternateTrack.contains(x, y))) return false;
            return (flags & 0xC) != 0xC || !bounds.contains(x, y);
        }
    }

    public record Context(int flags, int mode, float x, float y, boolean inside, boolean insideClip,
        boolean insideAlternate, boolean touchFallback, long nanos, int handlerMask) {}

    public record ButtonEvent(int source, int target, int previous, boolean pressed, boolean transition, int mode,
        Scope scope, boolean handleSelect, boolean handleDeselect) {}

    /**
     * captureRequests holds the source at most once, and only for a press admitted by a
     * first-refusal mapping.
     */
    public record Dispatch(int result, List<ButtonEvent> events, List<Integer> captureRequests) {}

    public record Hover(int result, boolean hovered, boolean changed, List<ButtonEvent> events) {}

    public record Pointer(int result, Hover hover, boolean pointerEvent) {}

    public record Options(Scope wildcardScope, boolean alwaysHandlePointer, boolean alwaysHandleControllerDirection,
                          boolean wildcard, boolean alwaysListenToInput, boolean modal, boolean inlineModal,
                          boolean hoverEnabled, boolean consumeHoverEvents, boolean preventTouchInput,
                          boolean gamepadDeflectionMode) {}

    public record Mapping(int source, int target, Kind kind, Scope scope, boolean firstRefusal, boolean handleSelect,
                          boolean handleDeselect, boolean alternateScope, boolean consume, Condition condition, boolean ignoreScope) {}

    public record HoverBinding(int target, Scope scope) {}

    public enum Kind {GLOBAL, DOUBLE_PRESSED, PRESSED, FOCUSED}

    public enum Scope {DEFAULT, VIEW, GLOBAL}

    public enum Condition {ANY, NOT_GAMEPAD, GAMEPAD}
}
