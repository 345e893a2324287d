/*
 * Runs a demo of the host side: main passes Game to the mod loader by class name, and Game.main
 * prints version details, then runs furnace and entities in that order. furnace loads a UI
 * description, opens a NativeContainerScreen whose listener prints each callback, and feeds it
 * pointer, wheel, drag and key input, printing hover, scroll offset and focus after each step.
 * entities repeats one pass for each of two target versions: it registers a fresh connection with
 * the ViaFabricPlus singleton, swings several entities and prints what that connection recorded as
 * sent.
 */
package demo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.viaversion.viabackwards.utils.VersionInfo;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeContainerScreen;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScroll;
import com.viaversion.viafabricplus.injection.access.v26_2.ILivingEntity;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import host.loader.ModLoader;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.raphimc.viabedrock.api.model.NativeCookingAction;
import net.raphimc.viabedrock.api.resourcepack.ui.CookingUi;
import net.raphimc.viabedrock.protocol.model.FurnaceOptions;

/** Plays the host's part: starts the game through the mod loader, opens a furnace screen and drives entities. */
public final class Example {
    private Example() {
    }

    public static void main(final String[] args) throws ReflectiveOperationException {
        // Passes the nested class's name rather than calling Game directly, so that Game is
        // started by the loader.
        ModLoader.launch(Game.class.getName(), args);
    }

    /** Runs inside the mod loader, as the game does. */
    public static final class Game {
        public static void main(final String[] args) throws Exception {
            System.out.println("version " + VersionInfo.getVersion() + ", implementation " + VersionInfo.getImplementationVersion());
            furnace();
            entities();
        }

        private static void furnace() throws Exception {
            final JsonObject ui;
            // getResourceAsStream resolves the name relative to the demo package.
            try (var reader = new InputStreamReader(Example.class.getResourceAsStream("furnace.json"), StandardCharsets.UTF_8)) {
                ui = JsonParser.parseReader(reader).getAsJsonObject();
            }
            final var book = new CookingUi.Book(false, 3, 0, 2, 1, false, 1);
            // Three slots, all required, so the screen checks authored coverage rather than
            // completeness. Recipe 7 answers only the select button, which is what button 0 maps
            // to. A non-null family makes the screen snapshot the book into options and handle
            // cooking events.
            final var screen = new NativeContainerScreen(ui, 3, Set.of(0, 1, 2), Map.of(7, Set.of("button.menu_select")),
                CookingUi.Family.FURNACE, book, new NativeContainerScreen.Listener() {
                    public void slotClicked(final int slot, final int button) {
                        System.out.println("  slot click: slot " + slot + ", button " + button);
                    }

                    public void recipe(final int recipeId, final NativeCookingAction.Mode mode) {
                        System.out.println("  recipe action: recipe " + recipeId + ", " + mode);
                    }

                    public void options(final FurnaceOptions options) {
                        System.out.println("  furnace options: " + options);
                    }

                    public void close() {
                        System.out.println("  close");
                    }
                });
            // Must come before any input: building sets root, draws and geometry, which
            // hoveredSlot, offset and every handler read.
            screen.init(320, 200);
            System.out.println("furnace screen open, " + book);
            // mouseMoved stores the pointer and rebuilds, so the next line's hoveredSlot sees the
            // new position.
            screen.mouseMoved(118, 48);
            System.out.println("pointer at (118, 48): hovered slot " + screen.hoveredSlot());
            click(screen, "click the input slot", 118, 48);
            click(screen, "click the recipe", 50, 40);
            // A vertical value of -1 is a wheel step down; the screen rebuilds only if a scroll
            // view under the pointer takes it.
            screen.mouseScrolled(150, 50, 0, -1);
            System.out.println("wheel down over the slots: scroll offset " + offset(screen));
            // A left press on a scrollbar is claimed by the scroll view, so the listener hears
            // nothing until the release ends the drag.
            screen.mouseClicked(216, 45, 0);
            screen.mouseDragged(216, 60, 0);
            screen.mouseReleased(216, 60, 0);
            System.out.println("drag the thumb down: scroll offset " + offset(screen));
            click(screen, "click the result slot, scrolled into view", 118, 48);
            click(screen, "click the filtering toggle", 10, 10);
            click(screen, "click the food tab", 10, 60);
            click(screen, "click the tab increment button", 18, 84);
            // The screen maps 262 to right and 263 to left; it rebuilds only when focus actually
            // moved.
            for (final int key : new int[]{262, 263, 263}) {
                screen.keyPressed(key);
                System.out.println("arrow key " + key + ": focus on " + screen.focused().name());
            }
            System.out.println("press the select key on the focused control:");
            // 257 acts as a gamepad select at the focused control's centre; it returns false when
            // nothing is focused.
            screen.keyPressed(257);
            screen.keyReleased(257);
            click(screen, "click the close button", 308, 12);
        }

        /**
         * The press is what triggers slot, recipe and close callbacks; the release completes the
         * button and ends any scrollbar drag.
         */
        private static void click(final NativeContainerScreen screen, final String what, final double x, final double y) {
            System.out.println(what + ":");
            screen.mouseClicked(x, y, 0);
            screen.mouseReleased(x, y, 0);
        }

        private static float offset(final NativeContainerScreen screen) {
            // Reads the offset from the tree as last built, so it reflects the most recent wheel
            // or drag.
            return NativeUiScroll.descendant(screen.root(), "slot_scroll").scrollOffset();
        }

        private static void entities() {
            // Each target gets its own UserConnection, so the printed sent list belongs to that
            // round alone.
            for (final var target : new ProtocolVersion[]{ProtocolVersion.v26_2, new ProtocolVersion(2603, "26.3")}) {
                final var connection = new UserConnection();
                // Overwrites the singleton's target and connection from the previous round.
                ViaFabricPlus.api().connect(target, connection);
                System.out.println("target " + target.name() + ": client entity interpolates with "
                    + new LivingEntity(new Level(true)).interpolation().getClass().getSimpleName()
                    + ", integrated server entity with " + new LivingEntity(new Level(false)).interpolation().getClass().getSimpleName());
                final var player = new LocalPlayer(new Level(true));
                player.swing(InteractionHand.MAIN_HAND, new SwingAnimation(6), false);
                player.swing(InteractionHand.OFF_HAND, new SwingAnimation(6), false);
                ((ILivingEntity) player).viaFabricPlus$setSkipSwingPacket(true);
                player.swing(InteractionHand.MAIN_HAND, new SwingAnimation(6), false);
                new LivingEntity(new Level(true)).swing(InteractionHand.MAIN_HAND, new SwingAnimation(6), false);
                System.out.println("  swings: local player main and off hand, main hand skipped, another entity; sent:");
                // Prints "nothing" when no swing produced a recorded packet for this target.
                if (connection.sent().isEmpty()) System.out.println("  nothing");
                for (final var sent : connection.sent()) {
                    System.out.println("  " + sent.type().name() + " from " + sent.protocol().getSimpleName() + ", bytes " + Arrays.toString(sent.data()));
                }
            }
        }
    }
}
