/*
 * Builds input states, scenes and layouts from inline JSON and drives them directly. Input tests
 * feed dispatches with at contexts whose positions and nanosecond timestamps decide double
 * presses, and read back target symbols or router keys. Scene tests read visible flags, draw order
 * and alpha, scroll geometry, or toggle changes, each traced from the authored numbers.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NativeUiTest {
    /**
     * The source button of every dispatch here; mappings match it through from_button_id.
     */
    private static final int SELECT = NativeUiInput.symbol("button.menu_select");
    /**
     * One pressed mapping and one double_pressed mapping from the same source, plus one with only
     * a target, which the first test reaches through the pointer call.
     */
    private static final String BUTTON = """
        {"button_mappings": [
          {"from_button_id": "button.menu_select", "to_button_id": "button.ok", "mapping_type": "pressed"},
          {"from_button_id": "button.menu_select", "to_button_id": "button.twice", "mapping_type": "double_pressed"},
          {"to_button_id": "button.hovered"}]}""";

    private static JsonObject json(final String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** Hovered, in the clip, with the mouse. */
    private static NativeUiInput.Context at(final float x, final float y, final long nanos) {
        return new NativeUiInput.Context(2, 1, x, y, true, true, false, false, nanos, 0);
    }

    private static List<Integer> targets(final NativeUiInput.Dispatch dispatch) {
        return dispatch.events().stream().map(NativeUiInput.ButtonEvent::target).toList();
    }

    private static List<String> names(final List<NativeUiPresentation.Draw> draws) {
        return draws.stream().map(draw -> draw.box().node().name()).toList();
    }

    @Test
    void inputAnswersPressesReleasesDoublePressesAndHover() {
        final NativeUiInput.State state = new NativeUiInput.State(NativeUiInput.parse(json(BUTTON)));
        // The first press has no earlier one, so only the pressed mapping fires, with result 1 and
        // a transition; the release after it is no transition.
        final NativeUiInput.Dispatch press = state.dispatch(SELECT, true, at(0, 0, 0));
        assertEquals(1, press.result());
        assertEquals(List.of(NativeUiInput.symbol("button.ok")), targets(press));
        assertTrue(press.events().getFirst().transition());
        assertFalse(state.dispatch(SELECT, false, at(0, 0, 1)).events().getFirst().transition());
        // A press 5 units from the last one and 2 ns later counts as a double press, and its
        // release also goes to button.twice.
        assertEquals(List.of(NativeUiInput.symbol("button.twice")), targets(state.dispatch(SELECT, true, at(3, 4, 2))));
        assertEquals(List.of(NativeUiInput.symbol("button.twice")), targets(state.dispatch(SELECT, false, at(3, 4, 3))));
        // The target-only mapping answers the pointer call as a hover event with result 1.
        final NativeUiInput.Pointer pointer = state.pointer(false, true, false, 0);
        assertEquals(1, pointer.result());
        assertEquals(NativeUiInput.symbol("button.hovered"), pointer.hover().events().getFirst().target());
        assertTrue(pointer.hover().hovered());
    }

    @Test
    void doublePressNeedsTheSecondPressWithinTheWindowAndUnderTenUnits() {
        final int ok = NativeUiInput.symbol("button.ok");
        final int twice = NativeUiInput.symbol("button.twice");
        final NativeUiInput.State state = new NativeUiInput.State(NativeUiInput.parse(json(BUTTON)));
        state.dispatch(SELECT, true, at(0, 0, 0));
        // (6, 8) lies exactly 10 units from (0, 0), so it is no double press; the next press at
        // the same point comes exactly 500,000,000 ns later and is still none.
        assertEquals(List.of(ok), targets(state.dispatch(SELECT, true, at(6, 8, 1))));
        assertEquals(List.of(ok), targets(state.dispatch(SELECT, true, at(6, 8, 500_000_001L))));
        // 499,999,999 ns after the last press at the same point falls within the window, so
        // button.twice fires.
        assertEquals(List.of(twice), targets(state.dispatch(SELECT, true, at(6, 8, 1_000_000_000L))));
    }

    @Test
    void routerSuppressesControlsAfterTheConsumingOne() {
        final JsonObject passing = json(BUTTON);
        passing.getAsJsonArray("button_mappings").get(0).getAsJsonObject().addProperty("consume_event", false);
        final NativeUiInput.State last = new NativeUiInput.State(NativeUiInput.parse(json(BUTTON)));
        // Controls are dispatched in list order: the first passes its event on, the second
        // consumes it, and the third gets no event.
        final NativeUiInputRouter.Result<String> result = new NativeUiInputRouter<String>().dispatch(SELECT, true, List.of(
            new NativeUiInputRouter.Control<>("passes", new NativeUiInput.State(NativeUiInput.parse(passing)), at(0, 0, 0)),
            new NativeUiInputRouter.Control<>("consumes", new NativeUiInput.State(NativeUiInput.parse(json(BUTTON))), at(0, 0, 0)),
            new NativeUiInputRouter.Control<>("suppressed", last, at(0, 0, 0))));
        assertTrue(result.consumed());
        assertEquals(List.of("passes", "consumes"), result.events().stream().map(NativeUiInputRouter.Event::key).toList());
        // The suppressed control's state is still updated: its phase at index 0 reads 2.
        assertEquals(2, last.phase(0));
    }

    @Test
    void firstRefusalReleaseReachesTheCapturingControlOutsideItsScope() {
        final NativeUiInput.State state = new NativeUiInput.State(NativeUiInput.parse(json("""
            {"button_mappings": [{"from_button_id": "button.menu_select", "to_button_id": "button.ok",
              "mapping_type": "pressed", "button_up_right_of_first_refusal": true}]}""")));
        final NativeUiInputRouter<String> router = new NativeUiInputRouter<>();
        // A press on a mapping with button_up_right_of_first_refusal makes the router capture
        // SELECT.
        router.dispatch(SELECT, true, List.of(new NativeUiInputRouter.Control<>("drag", state, at(0, 0, 0))));
        assertTrue(router.captures(SELECT));
        // A context outside the control's scope, at (50, 50), still gets the release as an
        // unpressed event, and the capture ends.
        final NativeUiInput.Context outside = new NativeUiInput.Context(0, 1, 50, 50, false, false, false, false, 1, 0);
        final NativeUiInputRouter.Result<String> release = router.dispatch(SELECT, false,
            List.of(new NativeUiInputRouter.Control<>("drag", state, outside)));
        assertEquals(List.of("drag"), release.events().stream().map(NativeUiInputRouter.Event::key).toList());
        assertFalse(release.events().getFirst().button().pressed());
        assertFalse(router.captures(SELECT));
        // A captured control that passes its release on is not dispatched a second time.
        final NativeUiInput.State passing = new NativeUiInput.State(NativeUiInput.parse(json("""
            {"button_mappings": [{"from_button_id": "button.menu_select", "to_button_id": "button.ok",
              "mapping_type": "pressed", "button_up_right_of_first_refusal": true, "consume_event": false}]}""")));
        router.dispatch(SELECT, true, List.of(new NativeUiInputRouter.Control<>("drag", passing, at(0, 0, 2))));
        assertEquals(1, router.dispatch(SELECT, false,
            List.of(new NativeUiInputRouter.Control<>("drag", passing, at(0, 0, 3)))).events().size());
    }

    @Test
    void sliderStatesShowOnlyTheSelectedChild() {
        final NativeUiScene.Node root = NativeUiScene.parse(json("""
            {"root": {"type": "panel", "controls": [
              {"slider": {"type": "slider", "default_control": "idle", "hover_control": "lit",
                "controls": [{"idle": {"type": "image"}}, {"lit": {"type": "image"}}]}},
              {"thumb": {"type": "slider_box", "enabled": false, "default_control": "up", "locked_control": "locked",
                "controls": [{"up": {"type": "image"}}, {"locked": {"type": "image"}}]}}]}}"""));
        // With both predicates true the slider shows its hover_control and the thumb, whose
        // enabled is false, its locked_control, and the call reports a change.
        assertTrue(NativeUiPresentation.updateSliderStates(root, node -> true, node -> true));
        final NativeUiScene.Node slider = root.children().get(0);
        final NativeUiScene.Node thumb = root.children().get(1);
        assertEquals(List.of(false, true), slider.children().stream().map(node -> node.flag("visible", true)).toList());
        assertEquals(List.of(false, true), thumb.children().stream().map(node -> node.flag("visible", true)).toList());
        // Repeating the same inputs changes nothing and returns false; with both predicates false
        // the slider returns to its default_control.
        assertFalse(NativeUiPresentation.updateSliderStates(root, node -> true, node -> true));
        assertTrue(NativeUiPresentation.updateSliderStates(root, node -> false, node -> false));
        assertEquals(List.of(true, false), slider.children().stream().map(node -> node.flag("visible", true)).toList());
    }

    @Test
    void drawsFollowLayersFoldAlphaAndLeaveOutStatesAndEmptyScrollbars() {
        final NativeUiScene.Node root = NativeUiScene.parse(json("""
            {"root": {"type": "panel", "alpha": 0.5, "propagate_alpha": true, "controls": [
              {"top": {"type": "image", "layer": 2, "alpha": 0.8}},
              {"button": {"type": "button", "layer": 1, "default_control": "idle", "hover_control": "lit",
                "controls": [{"idle": {"type": "image"}}, {"lit": {"type": "image"}}]}},
              {"list": {"type": "scroll_view", "scrollbar_track": "track", "scrollbar_box": "thumb",
                "controls": [{"track": {"type": "image", "size": [4, 10], "controls": [{"thumb": {"type": "image"}}]}}]}}]}}"""));
        final NativeUiLayout.Box box = NativeUiLayout.layout(root, 100, 100, Map.of());
        final List<NativeUiPresentation.Draw> draws = NativeUiPresentation.draws(box, candidate -> false);
        // root and list, which author no layer, come before button at layer 1 with its idle child,
        // and top at layer 2 comes last; track and thumb are left out because nothing in the list
        // overhangs.
        assertEquals(List.of("root", "list", "button", "idle", "top"), names(draws));
        // top's alpha folds in the root's propagated 0.5: 0.5 * 0.8 = 0.4.
        assertEquals(0.4F, draws.getLast().alpha(), 1e-6F);
        // With the predicate true the button draws lit in place of idle.
        assertEquals(List.of("root", "list", "button", "lit", "top"), names(NativeUiPresentation.draws(box, candidate -> true)));
    }

    @Test
    void scrollRangeClipAndThumbFollowTheContent() {
        final NativeUiScene.Node root = NativeUiScene.parse(json("""
            {"list": {"type": "scroll_view", "size": [50, 40], "offset": [10, 10], "scrollbar_track": "track", "scrollbar_box": "thumb",
              "controls": [{"track": {"type": "image", "offset": [46, 0], "size": [4, 40], "controls": [{"thumb": {"type": "image"}}]}},
                           {"content": {"type": "panel", "size": [40, 160]}}]}}"""));
        // The content ends at 10 + 160 = 170 and the viewport at 10 + 40 = 50, so the maximum is
        // 120.
        final NativeUiLayout.Box still = NativeUiLayout.layout(root, 100, 100, Map.of());
        assertEquals(120.0F, NativeUiScroll.maximum(still));
        // At offset 60 the content moves to 10 - 60 = -50 and is clipped to the viewport; the
        // maximum stays 120 because maximum adds the offset back.
        final NativeUiLayout.Box moved = NativeUiLayout.layout(root, 100, 100, Map.of(root, 60.0F));
        final NativeUiLayout.Box content = NativeUiScroll.descendant(moved, "content");
        assertEquals(-50.0F, content.bounds().y());
        assertEquals(new NativeUiLayout.Rect(10, 10, 40, 40), content.visibleBounds());
        assertEquals(120.0F, NativeUiScroll.maximum(moved));
        // Thumb extent is 40 * 40 / (40 + 120) = 10 and its start is 10 + 60 / 120 * (40 - 10) =
        // 25, so y 30 lies on it and y 20 does not.
        final NativeUiScroll.Model model = NativeUiScroll.model(moved, 60.0F);
        assertEquals(10.0F, model.extent());
        assertEquals(25.0F, model.start());
        assertTrue(model.containsThumb(57, 30));
        assertFalse(model.containsThumb(57, 20));
        // Grabbing 5 below the thumb's top at y 30 gives (30 - 5 - 10) / 30 * 120 = 60, the offset
        // it was drawn for.
        assertEquals(60.0F, model.offsetAt(model.pointer(57, 30), 5));
        // A scroll view that names no track or thumb has no model.
        assertNull(NativeUiScroll.model(NativeUiLayout.layout(NativeUiScene.parse(json("{\"list\": {\"type\": \"scroll_view\"}}")), 100, 100, Map.of()), 0));
        // Rects touching only at (5, 5) intersect in an empty rect that does not contain that
        // corner.
        assertFalse(new NativeUiLayout.Rect(0, 0, 5, 5).intersect(new NativeUiLayout.Rect(5, 5, 5, 5)).contains(5, 5));
    }

    @Test
    void radioTogglesCheckOnceAndUncheckTheirGroup() {
        // The same JSON is parsed before and after its forced index changes, so first has index 1
        // and second index 2, whatever index is passed in.
        final JsonObject authored = json("{\"toggle_name\": \"tabs\", \"radio_toggle_group\": true, \"toggle_group_forced_index\": 1}");
        final NativeUiToggle.State first = new NativeUiToggle.State(NativeUiToggle.parse(authored), 0);
        authored.addProperty("toggle_group_forced_index", 2);
        final NativeUiToggle.State second = new NativeUiToggle.State(NativeUiToggle.parse(authored), 0);
        first.bindChecked(true);
        final NativeUiInput.ButtonEvent click = new NativeUiInput.ButtonEvent(SELECT, SELECT, 0, true, true, 1, NativeUiInput.Scope.DEFAULT, true, true);
        // A disabled button event does nothing; enabled, the unchecked radio toggle checks and
        // reports index 2.
        assertNull(second.button(click, false));
        final NativeUiToggle.Change change = second.button(click, true);
        assertEquals(new NativeUiToggle.Change(NativeUiInput.symbol("tabs"), 2, true), change);
        // Only first, whose index differs from the change's, unchecks; pressing the checked radio
        // toggle again gives no change.
        first.sibling(change);
        second.sibling(change);
        assertFalse(first.checked());
        assertTrue(second.checked());
        assertNull(second.button(click, true));
    }
}
