/*
 * Turns a list of laid-out UI draws into hit-test regions for a native container screen, and
 * checks the authored controls while doing so. The constructor keeps draws that own an inventory
 * slot, close the screen, trigger a recipe or (on cooking screens) switch a preference. It throws
 * IllegalArgumentException on malformed or unauthorized bindings and sorts the visible controls
 * front to back. Pointer queries such as hovered, recipe, preference and closes then ask only the
 * first region under the point, so a topmost control hides anything beneath it. The registered
 * slot set is filled even for hidden slots and backs the coverage checks that callers run after
 * construction.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.raphimc.viabedrock.api.model.NativeCookingAction;

final class NativeContainerGeometry {
    /**
     * Only these keys may appear in a recipe mapping; any other key makes recipe() reject the
     * node.
     */
    private static final Set<String> RECIPE_MAPPING_FIELDS = Set.of("from_button_id", "to_button_id", "mapping_type", "ignored", "consume_event");
    /**
     * controls is ordered front to back and fixed after construction; registered collects every
     * in-range mapped slot, visible or not, for the coverage checks.
     */
    private final List<ControlRegion> controls; private final Set<Integer> registered = new HashSet<>();

    NativeContainerGeometry(List<NativeUiPresentation.Draw> draws, int slotCount) {
        this(draws, slotCount, Map.of());
    }

    NativeContainerGeometry(List<NativeUiPresentation.Draw> draws, int slotCount, Map<Integer, Set<String>> recipeActions) {
        this(draws, slotCount, recipeActions, false);
    }

    /**
     * recipeActions maps a recipe id to the button ids the server allows for it; cooking enables
     * toggle parsing, so preference stays null on other screens.
     */
    NativeContainerGeometry(List<NativeUiPresentation.Draw> draws, int slotCount, Map<Integer, Set<String>> recipeActions, boolean cooking) {
        final List<ControlRegion> regions = new ArrayList<>();
        for (final var draw : draws) {
            final var box = draw.box(); final var node = box.node(); final var recipe = recipe(node, draw.enabled(), recipeActions);
            final var preference = cooking ? NativeCookingPreferenceControl.parse(node) : null;
            validateActions(node, recipe);
            // A slot needs both inventory_actions and inventory_slot; a node with only one of them
            // is not treated as a slot.
            final boolean mappedSlot = node.properties().has("inventory_actions") && node.properties().has("inventory_slot");
            final boolean command = node.type().equals("button") && node.string("inventory_command", "").equals("close");
            if (mappedSlot && recipe != null) throw new IllegalArgumentException("Recipe control cannot also own an inventory slot");
            // Nodes that own nothing interactive are dropped before any slot bookkeeping.
            if (!mappedSlot && !command && recipe == null && preference == null) continue;
            final int slot = mappedSlot ? node.properties().get("inventory_slot").getAsInt() : -1;
            if (mappedSlot && (slot < 0 || slot >= slotCount)) throw new IllegalArgumentException("Invalid native inventory slot");
            // The slot is registered before the visibility test, so a hidden slot still counts as
            // covered.
            if (mappedSlot) registered.add(slot);
            // Only visible, enabled controls with a non-empty area can receive pointer input
            if (draw.enabled() && draw.alpha() > 0.0F && box.visibleBounds().width() > 0.0F && box.visibleBounds().height() > 0.0F) {
                // Controls without a slot store -1, which hovered() reports as no slot while the
                // region still blocks controls behind it.
                regions.add(new ControlRegion(slot, closeInputs(node), recipe, preference, box.bounds(), box.clip(), box.layer()));
            }
        }
        // Topmost controls first: later draws win within a layer, higher layers win overall
        final var frontToBack = new ArrayList<>(regions.reversed());
        // The sort is stable, so equal layers keep the later-draw-first order from the reversal:
        // draws A(layer 0), B(layer 1), C(layer 0) become C, B, A and then B, C, A.
        frontToBack.sort(Comparator.comparingDouble(ControlRegion::layer).reversed());
        this.controls = List.copyOf(frontToBack);
    }

    /**
     * Collects the source buttons of non-ignored pressed mappings that lead to a menu-exit button,
     * and only on close-command nodes; an empty source id is dropped. The result feeds closes()
     * and recipe()'s check that a recipe input is not also a close input.
     */
    private static Set<String> closeInputs(NativeUiScene.Node node) {
        if (!node.string("inventory_command", "").equals("close") || !node.properties().has("button_mappings")) return Set.of();
        final var inputs = new HashSet<String>();
        for (final JsonElement element : node.properties().getAsJsonArray("button_mappings")) {
            final JsonObject mapping = element.getAsJsonObject(); if (mapping.has("ignored") && mapping.get("ignored").getAsBoolean()) continue;
            if (!NativeUiScene.string(mapping, "mapping_type", "").equals("pressed") || !Set.of("button.menu_exit", "button.try_menu_exit").contains(NativeUiScene.string(mapping, "to_button_id", ""))) continue;
            inputs.add(NativeUiScene.string(mapping, "from_button_id", ""));
        }
        inputs.remove(""); return Set.copyOf(inputs);
    }

    /**
     * Returns null when the node has no recipe_actions; otherwise builds a RecipeControl that maps
     * each input button to a cooking mode, throwing on any structural problem. intValueExact
     * throws ArithmeticException for a fractional or out-of-int recipe_id.
     */
    private static RecipeControl recipe(NativeUiScene.Node node, boolean enabled, Map<Integer, Set<String>> authority) {
        if (!node.properties().has("recipe_actions")) return null;
        if (!node.type().equals("button") || !node.string("collection", "").equals("recipe_book") || !node.properties().has("recipe_id") || node.properties().has("inventory_slot") || node.properties().has("inventory_actions")) throw new IllegalArgumentException("Recipe input has no distinct authored cell");
        final int id = node.properties().get("recipe_id").getAsBigDecimal().intValueExact(); final var inputs = new HashMap<String, NativeCookingAction.Mode>();
        for (final JsonElement value : node.properties().getAsJsonArray("recipe_actions")) {
            final JsonObject mapping = value.getAsJsonObject();
            if (mapping.has("ignored")) {
                // Here the ignored flag must be a JSON boolean; a true value skips the mapping
                // before any other check.
                if (!mapping.get("ignored").isJsonPrimitive() || !mapping.get("ignored").getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException("Invalid native recipe mapping state");
                if (mapping.get("ignored").getAsBoolean()) continue;
            }
            if (!RECIPE_MAPPING_FIELDS.containsAll(mapping.keySet()) || !mappingString(mapping, "from_button_id") || !mappingString(mapping, "to_button_id") || !mappingString(mapping, "mapping_type") || (mapping.has("consume_event") && !(mapping.get("consume_event").isJsonPrimitive() && mapping.get("consume_event").getAsJsonPrimitive().isBoolean()))) throw new IllegalArgumentException("Unsupported native recipe mapping attributes");
            // The mode is the one whose button equals to_button_id; an unknown target makes
            // orElseThrow throw NoSuchElementException rather than IllegalArgumentException.
            final var mode = Arrays.stream(NativeCookingAction.Mode.values()).filter(candidate -> candidate.button().equals(NativeUiScene.string(mapping, "to_button_id", ""))).findFirst().orElseThrow();
            // Besides the server authorization for enabled recipes, the mapping must also appear,
            // structurally equal, in the node's button_mappings, and its source must not be a
            // close input.
            final String source = NativeUiScene.string(mapping, "from_button_id", "");
            // Enabled recipes may only expose actions the server authorized for this recipe id
            if (source.isEmpty() || !NativeUiScene.string(mapping, "mapping_type", "").equals("pressed") || (mapping.has("consume_event") && !mapping.get("consume_event").getAsBoolean()) || (enabled && !authority.getOrDefault(id, Set.of()).contains(mode.button())) || closeInputs(node).contains(source) || !node.properties().has("button_mappings") || !node.properties().getAsJsonArray("button_mappings").contains(mapping)) throw new IllegalArgumentException("Unsupported or unauthorized native recipe mapping");
            // Repeating a source with the same mode is accepted; the same source mapped to two
            // different modes throws.
            final var previous = inputs.putIfAbsent(source, mode); if (previous != null && previous != mode) throw new IllegalArgumentException("Ambiguous native recipe input");
        }
        // A negative id is rejected, and so is a recipe with no input from button.menu_select or
        // button.menu_secondary_select.
        if (id < 0 || inputs.keySet().stream().noneMatch(Set.of("button.menu_select", "button.menu_secondary_select")::contains)) throw new IllegalArgumentException("Native recipe has no supported pointer input");
        return new RecipeControl(id, Map.copyOf(inputs));
    }
    private static boolean mappingString(JsonObject mapping, String key) { return mapping.has(key) && mapping.get(key).isJsonPrimitive() && mapping.get(key).getAsJsonPrimitive().isString(); }
    /**
     * Rejects any non-ignored button mapping whose target the node cannot handle. Allowed targets
     * are the recipe modes' buttons, each inventory action's to_button_id, and the two exit
     * buttons on close-command nodes. Unlike recipe(), a non-boolean ignored value counts as not
     * ignored, and mappings with a missing or empty to_button_id pass.
     */
    private static void validateActions(NativeUiScene.Node node, RecipeControl recipe) {
        if (!node.type().equals("button") || !node.properties().has("button_mappings")) return;
        final Set<String> supported = new HashSet<>();
        if (recipe != null) recipe.inputs.values().forEach(mode -> supported.add(mode.button()));
        if (node.properties().has("inventory_actions")) {
            for (final JsonElement action : node.properties().getAsJsonArray("inventory_actions")) {
                supported.add(action.getAsJsonObject().get("to_button_id").getAsString());
            }
        }
        if (node.string("inventory_command", "").equals("close")) {
            supported.add("button.menu_exit");
            supported.add("button.try_menu_exit");
        }
        for (final JsonElement element : node.properties().getAsJsonArray("button_mappings")) {
            final JsonObject mapping = element.getAsJsonObject();
            final JsonElement ignored = mapping.get("ignored");
            if (ignored != null && ignored.isJsonPrimitive() && ignored.getAsJsonPrimitive().isBoolean() && ignored.getAsBoolean()) {
                continue;
            }
            final JsonElement action = mapping.get("to_button_id");
            if (action != null && !action.getAsString().isEmpty() && !supported.contains(action.getAsString())) {
                throw new IllegalArgumentException("Unsupported native inventory button action");
            }
        }
    }
    /**
     * Returns the slot of the topmost region under the point, or -1 both when nothing is hit and
     * when the topmost hit owns no slot.
     */
    int hovered(double x, double y) { for (final var region : controls) if (region.contains(x, y)) return region.slot; return -1; }
    /**
     * As in every query below, only the first region hit decides, so a null result can mean that a
     * non-recipe control covers the point.
     */
    RecipeControl recipe(double x, double y) { for (final var region : controls) if (region.contains(x, y)) return region.recipe; return null; }
    record RecipeControl(int id, Map<String, NativeCookingAction.Mode> inputs) {}
    NativeCookingPreferenceControl preference(double x, double y) {
        for (final var region : controls) if (region.contains(x, y)) return region.preference;
        return null;
    }
    /**
     * Only visible regions exist in controls, so a hidden preference toggle does not count here.
     */
    boolean hasPreferences() { return controls.stream().anyMatch(region -> region.preference != null); }
    boolean hasLayoutPreferences() {
        return controls.stream().anyMatch(region -> region.preference != null && region.preference.kind() == NativeCookingPreferenceControl.Kind.LAYOUT);
    }
    /**
     * A negative slot never matches, because hovered() uses -1 for non-slot hits and misses.
     */
    boolean contains(int slot, double x, double y) { return slot >= 0 && hovered(x, y) == slot; }
    /**
     * input is a source button id of the kind closeInputs gathers; a topmost region without close
     * mappings returns false.
     */
    boolean closes(double x, double y, String input) {
        for (final var region : controls) if (region.contains(x, y)) return region.closeInputs.contains(input);
        return false;
    }
    /**
     * Each required slot must be in range and authored by some draw, visible or not; an empty
     * requirement is itself an error.
     */
    void requireAuthoredCoverage(Set<Integer> requiredSlots, int slotCount) {
        if (requiredSlots.isEmpty()) throw new IllegalArgumentException("Native inventory has no actionable slots");
        for (final int slot : requiredSlots) {
            if (slot < 0 || slot >= slotCount) throw new IllegalArgumentException("Invalid authored inventory slot");
            if (!registered.contains(slot)) throw new IllegalArgumentException("Native inventory has an inaccessible authored slot");
        }
    }

    /**
     * Stricter than requireAuthoredCoverage: every index from 0 to slotCount - 1 must be
     * registered, so with slotCount 3 and registered {0, 2} it throws at slot 1.
     */
    void requireComplete(int slotCount) {
        for (int slot = 0; slot < slotCount; slot++) if (!registered.contains(slot)) throw new IllegalArgumentException("Native inventory has inaccessible slots");
    }

    private record ControlRegion(int slot, Set<String> closeInputs, RecipeControl recipe, NativeCookingPreferenceControl preference, NativeUiLayout.Rect bounds, NativeUiLayout.Rect clip, float layer) {
        /**
         * A point counts only inside the part of the bounds that the clip rectangle leaves.
         */
        boolean contains(double x, double y) { return bounds.intersect(clip).contains(x, y); }
    }
}
