/*
 * Sends one button input to a list of controls, each with its own NativeUiInput.State, and
 * remembers which controls asked to capture a source on press so that its release reaches them
 * before any other control. The capture map is the only state kept between calls, and retain
 * prunes keys of controls that are gone.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Screen-owned host of component-local mapping execution state and retained source captures. */
public final class NativeUiInputRouter<K> {
    /**
     * Maps a source symbol to the keys of capturing controls in request order; an entry never
     * holds an empty list.
     */
    private final Map<Integer, List<K>> captures = new HashMap<>();

    /**
     * Runs every control's mapping state once. Controls after a consuming one are suppressed;
     * on release, the controls that captured this source are dispatched first.
     */
    public Result<K> dispatch(final int source, final boolean pressed, final List<Control<K>> controls) {
        // A later control with an equal key replaces an earlier one in this lookup.
        final Map<K, Control<K>> indexed = new LinkedHashMap<>();
        for (final Control<K> control : controls) indexed.put(control.key, control);
        final List<Event<K>> events = new ArrayList<>();
        boolean consumed = false;
        // Captured controls already dispatched, so the loop below does not dispatch them again.
        final Set<Control<K>> dispatched = new HashSet<>();
        // A press only reads the capture so its keys carry over into requested; a release removes
        // it, so a capture lasts until the next release of that source.
        final List<K> captured = pressed ? captures.get(source) : captures.remove(source);
        if (!pressed && captured != null) for (final K key : captured) {
            final Control<K> control = indexed.get(key);
            if (control == null) continue;
            final NativeUiInput.Dispatch result = control.state.dispatch(source, false, control.context);
            dispatched.add(control);
            for (final NativeUiInput.ButtonEvent event : result.events()) events.add(new Event<>(key, event));
            // Stops at the first captured control whose result is 1; the main loop then suppresses
            // every control, captured ones included.
            consumed = result.result() == 1;
            if (consumed) break;
        }
        final List<K> requested = new ArrayList<>(pressed && captured != null ? captured : List.of());
        for (final Control<K> control : controls) {
            if (consumed) {
                control.state.suppress(source, pressed, control.context);
                continue;
            }
            if (dispatched.contains(control)) continue;
            final NativeUiInput.Dispatch result = control.state.dispatch(source, pressed, control.context);
            for (final NativeUiInput.ButtonEvent event : result.events()) events.add(new Event<>(control.key, event));
            for (final int capture : result.captureRequests()) {
                if (capture != source) throw new IllegalStateException("Native capture changed its source input");
                requested.add(control.key);
            }
            consumed = result.result() == 1;
        }
        // With no new requests on a press, the previous capture is written back unchanged.
        if (!requested.isEmpty()) captures.put(source, List.copyOf(requested));
        return new Result<>(consumed, List.copyOf(events));
    }

    public void retain(final Set<K> controls) {
        // Filtering runs before the empty check, so a source whose controls are all gone loses its
        // capture entry.
        captures.replaceAll((_, captured) -> captured.stream().filter(controls::contains).toList());
        captures.values().removeIf(List::isEmpty);
    }

    public boolean captures(final int source) {return captures.containsKey(source);}

    public record Control<K>(K key, NativeUiInput.State state, NativeUiInput.Context context) {}

    public record Event<K>(K key, NativeUiInput.ButtonEvent button) {}

    public record Result<K>(boolean consumed, List<Event<K>> events) {}
}
