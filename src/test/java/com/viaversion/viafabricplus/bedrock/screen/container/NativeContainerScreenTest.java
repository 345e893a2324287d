/*
 * Drives NativeContainerScreen through mouse and key calls on the furnace UI read from
 * /demo/furnace.json and laid out at 320 by 200. The open helpers wire a Listener that turns each
 * slot click, recipe, options change and close into a line in results, which tests compare; other
 * checks read the current control tree through root(), focused(), hoveredSlot() and the
 * slot_scroll offset. Some tests edit the parsed JSON first so the screen or a preference control
 * refuses it.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScroll;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.raphimc.viabedrock.api.model.NativeCookingAction;
import net.raphimc.viabedrock.api.resourcepack.ui.CookingUi;
import net.raphimc.viabedrock.protocol.model.FurnaceOptions;
import org.junit.jupiter.api.Test;

/** Through the screen, on the example's furnace UI: slots in a scroll view, toggles, tab buttons, a recipe and close. */
class NativeContainerScreenTest {
    /**
     * Every screen opens against this book; the preference test builds a variant that differs only
     * in its sixth argument.
     */
    private static final CookingUi.Book BOOK = new CookingUi.Book(false, 3, 0, 2, 1, false, 1);
    private final List<String> results = new ArrayList<>();

    private static JsonObject furnace() throws Exception {
        try (var reader = new InputStreamReader(NativeContainerScreenTest.class.getResourceAsStream("/demo/furnace.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** The properties of the control of that name, wherever it stands. */
    private static JsonObject control(final JsonObject json, final String name) {
        // Depth-first over keys: a matching key returns its object, otherwise arrays and objects
        // below are searched in order, so the first match in JSON order wins and null means no
        // such key.
        for (final var entry : json.entrySet()) {
            if (entry.getKey().equals(name)) return entry.getValue().getAsJsonObject();
            final List<JsonElement> nested = entry.getValue().isJsonArray() ? entry.getValue().getAsJsonArray().asList()
                : entry.getValue().isJsonObject() ? List.of(entry.getValue()) : List.of();
            for (final JsonElement element : nested) {
                final JsonObject found = element.isJsonObject() ? control(element.getAsJsonObject(), name) : null;
                if (found != null) return found;
            }
        }
        return null;
    }

    private NativeContainerScreen open(final JsonObject ui, final int slotCount, final Set<Integer> required,
                                       final Map<Integer, Set<String>> recipes, final CookingUi.Family family) {
        final var screen = new NativeContainerScreen(ui, slotCount, required, recipes, family, BOOK, new NativeContainerScreen.Listener() {
            public void slotClicked(final int slot, final int button) {
                results.add("slot " + slot + " button " + button);
            }

            public void recipe(final int recipeId, final NativeCookingAction.Mode mode) {
                results.add("recipe " + recipeId + " " + mode);
            }

            public void options(final FurnaceOptions options) {
                results.add("tab " + options.leftTab() + " filtering " + options.filtering());
            }

            public void close() {
                results.add("close");
            }
        });
        // All pointer coordinates in the tests are in this 320 by 200 space.
        screen.init(320, 200);
        return screen;
    }

    private NativeContainerScreen open() throws Exception {
        // Three slots, all required, and recipe 7 mapped to button.menu_select: the setup every
        // test that expects the screen to open uses.
        return open(furnace(), 3, Set.of(0, 1, 2), Map.of(7, Set.of("button.menu_select")), CookingUi.Family.FURNACE);
    }

    private static void click(final NativeContainerScreen screen, final double x, final double y) {
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
    }

    private static boolean checked(final NativeContainerScreen screen, final String name) {
        // Reads toggle_state from the node in the current tree, so it sees what the screen wrote
        // into that node's properties.
        return NativeUiScroll.descendant(screen.root(), name).node().flag("toggle_state", false);
    }

    private static float offset(final NativeContainerScreen screen) {
        return NativeUiScroll.descendant(screen.root(), "slot_scroll").scrollOffset();
    }

    @Test
    void toggleGroupsAndFocusLastAcrossRebuilds() throws Exception {
        final var screen = open();
        // Clicking the tab at (10, 60) checks tab_food and unchecks tab_all, and the state holds
        // after the pointer moves away.
        click(screen, 10, 60);
        screen.mouseMoved(200, 150);
        assertFalse(checked(screen, "tab_all"));
        assertTrue(checked(screen, "tab_food"));
        final List<String> focus = new ArrayList<>();
        // Key 262 moves focus to close_button and each 263 steps back, to fuel_slot and then
        // input_slot; key 264 afterwards is not consumed and leaves focus where it was.
        for (final int key : new int[]{262, 263, 263}) {
            assertTrue(screen.keyPressed(key));
            focus.add(screen.focused().name());
        }
        assertEquals(List.of("close_button", "fuel_slot", "input_slot"), focus);
        assertFalse(screen.keyPressed(264));
        assertEquals("input_slot", screen.focused().name());
    }

    @Test
    void slotRecipeAndCloseAnswerUnderThePointer() throws Exception {
        final var screen = open();
        // The pointer at (158, 48) hovers slot 1, and a press with button 1 there reports slot 1
        // with button 1.
        screen.mouseMoved(158, 48);
        assertEquals(1, screen.hoveredSlot());
        screen.mouseClicked(158, 48, 1);
        // The presses at (50, 40) and at (200, 150) add exactly one entry to the expected list,
        // "recipe 7 ONE", and the click at (308, 12) closes.
        click(screen, 50, 40);
        screen.mouseClicked(50, 40, 1);
        click(screen, 200, 150);
        click(screen, 308, 12);
        assertEquals(List.of("slot 1 button 1", "recipe 7 ONE", "close"), results);
    }

    @Test
    void uiThatTheGeometryRejectsDoesNotOpen() throws Exception {
        // Four slots fail two ways, with required slot 3 giving the authored-slot error and with
        // no required set giving the general one; an empty recipe map fails on its mapping.
        assertEquals("Native inventory has an inaccessible authored slot", assertThrows(IllegalArgumentException.class,
            () -> open(furnace(), 4, Set.of(0, 3), Map.of(7, Set.of("button.menu_select")), CookingUi.Family.FURNACE)).getMessage());
        assertEquals("Native inventory has inaccessible slots", assertThrows(IllegalArgumentException.class,
            () -> open(furnace(), 4, null, Map.of(7, Set.of("button.menu_select")), null)).getMessage());
        assertEquals("Unsupported or unauthorized native recipe mapping", assertThrows(IllegalArgumentException.class,
            () -> open(furnace(), 3, null, Map.of(), null)).getMessage());
    }

    @Test
    void wheelThumbAndDragKeepTheOffsetInRangeAcrossRebuilds() throws Exception {
        final var screen = open();
        // Scrolling up at offset 0 is consumed yet keeps 0; one step down gives 18.
        assertTrue(screen.mouseScrolled(150, 50, 0, 1));
        assertEquals(0.0F, offset(screen));
        screen.mouseScrolled(150, 50, 0, -1);
        assertEquals(18.0F, offset(screen));
        // Four steps of 18 would reach 72, but the offset stops at 40 and stays there after the
        // pointer moves away.
        for (int step = 0; step < 3; step++) screen.mouseScrolled(150, 50, 0, -1);
        screen.mouseMoved(10, 190);
        assertEquals(40.0F, offset(screen));
        // A press at (216, 35) lands on the scrollbar and sets the offset to 0; dragging 10 units
        // down gives 10, and after the release a drag is not consumed, with nothing reported to
        // the listener.
        assertTrue(screen.mouseClicked(216, 35, 0));
        assertEquals(0.0F, offset(screen));
        assertTrue(screen.mouseDragged(216, 45, 0));
        assertEquals(10.0F, offset(screen));
        assertTrue(screen.mouseReleased(216, 45, 0));
        assertFalse(screen.mouseDragged(216, 60, 0));
        assertTrue(results.isEmpty());
    }

    @Test
    void tabButtonsStepOverTheTabsWithEntries() throws Exception {
        final var screen = open();
        // Three presses at (18, 84) step through tabs 2, 4 and 1, wrapping and passing over tab 3,
        // and the press at (8, 84) steps back from 1 to 4.
        for (int step = 0; step < 3; step++) click(screen, 18, 84);
        click(screen, 8, 84);
        assertEquals(List.of("tab 2 filtering false", "tab 4 filtering false", "tab 1 filtering false", "tab 4 filtering false"), results);
    }

    @Test
    void preferenceTogglesGiveNewFurnaceOptions() throws Exception {
        final var screen = open();
        // The toggle at (10, 10) flips filtering on and then off; the tab at (10, 60) reports tab
        // 2 only once, since a second click on a checked radio toggle changes nothing.
        click(screen, 10, 10);
        click(screen, 10, 10);
        click(screen, 10, 60);
        click(screen, 10, 60);
        assertEquals(List.of("tab 1 filtering true", "tab 1 filtering false", "tab 2 filtering false"), results);
    }

    @Test
    void preferenceThatDiffersFromTheBookIsRefused() throws Exception {
        final JsonObject ui = furnace();
        control(ui, "filter_toggle").addProperty("toggle_state", true);
        // The root's second child is the preference control; with toggle_state true it disagrees
        // with BOOK and is refused, while a book whose sixth argument is true yields the options.
        final var filter = NativeCookingPreferenceControl.parse(NativeUiScene.parse(ui).children().get(1));
        assertEquals("Native preference differs from its cooking snapshot", assertThrows(IllegalArgumentException.class,
            () -> filter.options(CookingUi.Family.FURNACE, BOOK)).getMessage());
        assertEquals(new FurnaceOptions(1, 1, false, 1), filter.options(CookingUi.Family.FURNACE,
            new CookingUi.Book(false, 3, 0, 2, 1, true, 1)));
    }

    @Test
    void tabMappingThatDoesNotConsumeIsRefused() throws Exception {
        final JsonObject ui = furnace();
        // Letting the first tab_increment mapping pass its event on stops the screen from opening.
        control(ui, "tab_increment").getAsJsonArray("button_mappings").get(0).getAsJsonObject().addProperty("consume_event", false);
        assertEquals("Unsupported mixed native navigation and inventory dispatch", assertThrows(IllegalArgumentException.class,
            () -> open(ui, 3, Set.of(0, 1, 2), Map.of(7, Set.of("button.menu_select")), CookingUi.Family.FURNACE)).getMessage());
    }
}
