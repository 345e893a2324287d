package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiFocus;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.gui.screens.Screen;
import net.raphimc.viabedrock.api.model.NativeCookingAction;
import net.raphimc.viabedrock.api.resourcepack.ui.CookingUi;
import net.raphimc.viabedrock.protocol.model.FurnaceOptions;

/**
 * The screen that the host opens for a container with an authored UI. It rebuilds the UI whenever
 * what is shown changes, routes the host's pointer, button, wheel and key input through the
 * container classes, and hands what the user asks for back to the translator.
 */
public final class NativeContainerScreen extends Screen {
    private static final String SELECT = "button.menu_select";
    private static final String SECONDARY_SELECT = "button.menu_secondary_select";
    // Input modes as NativeUiInput reads them: the mouse, and a gamepad, whose select key needs no
    // pointer inside a clip.
    private static final int MOUSE = 1;
    private static final int GAMEPAD = 3;
    // The host's key codes.
    private static final int KEY_ENTER = 257;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_DOWN = 264;
    private static final int KEY_UP = 265;

    private final JsonObject ui;
    private final int slotCount;
    private final Set<Integer> requiredSlots;
    private final Map<Integer, Set<String>> recipeActions;
    private final CookingUi.Family family;
    private final CookingUi.Book book;
    private final Listener listener;
    private final NativeContainerInput input = new NativeContainerInput();
    private final NativeContainerScroll scroll = new NativeContainerScroll();
    private FurnaceOptions options;
    private NativeUiLayout.Box root;
    private List<NativeUiPresentation.Draw> draws = List.of();
    private NativeContainerGeometry geometry;
    private double pointerX = -1.0;
    private double pointerY = -1.0;

    /**
     * requiredSlots names the slots that the UI must make reachable, or is null when every slot
     * must be; family and book are null for a container that does not cook.
     */
    public NativeContainerScreen(final JsonObject ui, final int slotCount, final Set<Integer> requiredSlots,
                                 final Map<Integer, Set<String>> recipeActions, final CookingUi.Family family,
                                 final CookingUi.Book book, final Listener listener) {
        this.ui = ui;
        this.slotCount = slotCount;
        this.requiredSlots = requiredSlots;
        this.recipeActions = recipeActions;
        this.family = family;
        this.book = book;
        this.listener = listener;
        options = family == null ? null : NativeCookingPreferenceControl.snapshot(family, book);
    }

    /** Builds the UI; an IllegalArgumentException means that it cannot be shown, and the screen does not open. */
    @Override
    protected void init() {
        build();
    }

    private void build() {
        final NativeUiScene.Node scene = NativeUiScene.parse(ui);
        final Map<NativeUiScene.Node, Float> offsets = scroll.offsets(scene);
        // The scene is new on every build, so hover and focus carry over by name.
        final Set<String> hovered = draws.stream().filter(draw -> draw.box().visibleBounds().contains(pointerX, pointerY))
            .map(draw -> draw.box().node().name()).collect(Collectors.toSet());
        final NativeUiScene.Node focused = input.focused();
        NativeUiPresentation.updateSliderStates(scene, node -> hovered.contains(node.name()),
            node -> focused != null && focused.name().equals(node.name()));
        root = NativeUiLayout.layout(scene, width, height, offsets);
        draws = NativeUiPresentation.draws(root, box -> box.visibleBounds().contains(pointerX, pointerY));
        input.refresh(root, draws);
        final NativeContainerGeometry geometry = new NativeContainerGeometry(draws, slotCount, recipeActions, family != null);
        if (requiredSlots == null) geometry.requireComplete(slotCount);
        else geometry.requireAuthoredCoverage(requiredSlots, slotCount);
        if (family != null) for (final NativeUiPresentation.Draw draw : draws) NativeCookingNavigation.mapped(draw.box().node());
        this.geometry = geometry;
    }

    @Override
    public void mouseMoved(final double x, final double y) {
        pointerX = x;
        pointerY = y;
        events(input.pointer(x, y, true).events());
        build();
    }

    @Override
    public boolean mouseClicked(final double x, final double y, final int button) {
        mouseMoved(x, y);
        return button(source(button), MOUSE, true);
    }

    @Override
    public boolean mouseReleased(final double x, final double y, final int button) {
        mouseMoved(x, y);
        return button(source(button), MOUSE, false);
    }

    @Override
    public boolean mouseDragged(final double x, final double y, final int button) {
        pointerX = x;
        pointerY = y;
        if (!scroll.drag(root, x, y)) return false;
        build();
        return true;
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double horizontal, final double vertical) {
        if (!scroll.wheel(root, x, y, horizontal, vertical)) return false;
        build();
        return true;
    }

    @Override
    public boolean keyPressed(final int key) {
        final NativeUiFocus.Direction direction = switch (key) {
            case KEY_UP -> NativeUiFocus.Direction.UP;
            case KEY_DOWN -> NativeUiFocus.Direction.DOWN;
            case KEY_LEFT -> NativeUiFocus.Direction.LEFT;
            case KEY_RIGHT -> NativeUiFocus.Direction.RIGHT;
            default -> null;
        };
        if (direction != null) {
            final boolean moved = input.navigate(direction, width, height);
            if (moved) build();
            return moved;
        }
        return key == KEY_ENTER && select(true);
    }

    @Override
    public boolean keyReleased(final int key) {
        return key == KEY_ENTER && select(false);
    }

    /** The select key acts on the focused control, as if the pointer stood at its centre. */
    private boolean select(final boolean pressed) {
        final NativeUiLayout.Box focused = input.focused() == null ? null : box(root, input.focused());
        if (focused == null) return false;
        final NativeUiLayout.Rect bounds = focused.visibleBounds();
        mouseMoved(bounds.x() + bounds.width() / 2.0F, bounds.y() + bounds.height() / 2.0F);
        return button(SELECT, GAMEPAD, pressed);
    }

    private static NativeUiLayout.Box box(final NativeUiLayout.Box box, final NativeUiScene.Node node) {
        if (box.node() == node) return box;
        for (final NativeUiLayout.Box child : box.children()) {
            final NativeUiLayout.Box found = box(child, node);
            if (found != null) return found;
        }
        return null;
    }

    private static String source(final int button) {
        return button == 0 ? SELECT : button == 1 ? SECONDARY_SELECT : "";
    }

    private boolean button(final String source, final int mode, final boolean pressed) {
        if (source.isEmpty()) return false;
        // A press on a scrollbar, and the release that ends its drag, belong to the scroll view alone.
        if (mode == MOUSE && source.equals(SELECT) && (pressed ? scroll.press(root, pointerX, pointerY) : scroll.release())) {
            build();
            return true;
        }
        final NativeContainerInput.Result result = input.button(source, pressed, mode, System.nanoTime(), true);
        events(result.events());
        final boolean acted = pressed && act(source);
        build();
        return result.consumed() || acted;
    }

    /**
     * The geometry answers for the slot, recipe and close control under the pointer, and their input
     * events are not acted on again. A preference under the pointer is answered in events instead, once,
     * by its toggle's Change, which follows the radio and edge rules.
     */
    private boolean act(final String source) {
        final int slot = geometry.hovered(pointerX, pointerY);
        final NativeContainerGeometry.RecipeControl recipe = geometry.recipe(pointerX, pointerY);
        final NativeCookingAction.Mode mode = recipe == null ? null : recipe.inputs().get(source);
        if (slot >= 0) listener.slotClicked(slot, source.equals(SELECT) ? 0 : 1);
        else if (mode != null) listener.recipe(recipe.id(), mode);
        else if (geometry.closes(pointerX, pointerY, source)) listener.close();
        else return false;
        return true;
    }

    private void events(final List<NativeContainerInput.Event> events) {
        if (family == null) return;
        for (final NativeContainerInput.Event event : events) {
            if (event.change() != null) {
                // The Change's toggle is the one under the pointer, and the control checks that they agree.
                final NativeCookingPreferenceControl control = geometry.preference(pointerX, pointerY);
                if (control != null) options(control.options(options, book.forcedRecipeBookLayout(), event.change()));
            } else if (NativeCookingNavigation.supports(event.button().target())) {
                final NativeCookingNavigation.Transition transition = NativeCookingNavigation.transition(options, book, event.button());
                if (transition.refresh()) options(transition.options());
            }
        }
    }

    private void options(final FurnaceOptions next) {
        options = next;
        listener.options(next);
    }

    /** The slot under the pointer, or -1, for the host's tooltip. */
    public int hoveredSlot() {
        return geometry.hovered(pointerX, pointerY);
    }

    /** The focused control, or null, for the host's focus frame. */
    public NativeUiScene.Node focused() {
        return input.focused();
    }

    /** The laid out UI as last built, for the host's renderer. */
    public NativeUiLayout.Box root() {
        return root;
    }

    /** What the screen hands back to the translator. */
    public interface Listener {
        void slotClicked(int slot, int button);

        void recipe(int recipeId, NativeCookingAction.Mode mode);

        void options(FurnaceOptions options);

        void close();
    }
}
