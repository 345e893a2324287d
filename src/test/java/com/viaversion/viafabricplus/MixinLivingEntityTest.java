/*
 * Checks the woven LivingEntity by loading Game through ModLoader, so Game and the entities it
 * builds see the woven classes while results come back as plain strings. Each call of game
 * connects one fresh UserConnection at the given target, records which interpolation handler
 * client-level and server-level entities get, then swings hands and records the packets each swing
 * adds. The two tests read disjoint slices of that one line list: indices 0 to 1 for
 * interpolation, 2 to 5 for swings.
 */
package com.viaversion.viafabricplus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.viaversion.viafabricplus.injection.access.v26_2.ILivingEntity;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import host.loader.ModLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** MixinLivingEntity, through the classes that the loader stand-in weaves; mixin packages can hold no other class. */
class MixinLivingEntityTest {
    @Test
    void onlyClientEntitiesInterpolateLinearlyUpTo26_2() throws Exception {
        // Targets 2601 and 2602 give client-level entities the linear handler and 2603 gives the
        // stepped one; server-level entities get the stepped handler at all three.
        assertEquals(List.of("client LinearInterpolationHandler", "server SteppedInterpolationHandler"), game(2602).subList(0, 2));
        assertEquals(List.of("client LinearInterpolationHandler", "server SteppedInterpolationHandler"), game(2601).subList(0, 2));
        assertEquals(List.of("client SteppedInterpolationHandler", "server SteppedInterpolationHandler"), game(2603).subList(0, 2));
    }

    @Test
    void onlyTheLocalPlayerSendsSwingsUpTo26_2UnlessSkipped() throws Exception {
        // At 2602 only LocalPlayer swings send a SWING packet through Protocol26_2To26_3, with
        // data 1 for OFF_HAND and 0 for MAIN_HAND; at 2603 no swing sends anything.
        assertEquals(List.of("player OFF_HAND: SWING Protocol26_2To26_3 [1]", "skipped player: nothing",
            "unskipped player MAIN_HAND: SWING Protocol26_2To26_3 [0]", "other entity: nothing"), game(2602).subList(2, 6));
        assertEquals(List.of("player OFF_HAND: nothing", "skipped player: nothing", "unskipped player MAIN_HAND: nothing",
            "other entity: nothing"), game(2603).subList(2, 6));
    }

    @SuppressWarnings("unchecked")
    private static List<String> game(final int target) throws Exception {
        // IntFunction and List come from the JDK, so the cast holds across the loader boundary
        // even though Game itself is loaded by the mod loader.
        return ((IntFunction<List<String>>) ModLoader.loader().loadClass(Game.class.getName()).getConstructor().newInstance()).apply(target);
    }

    /** Runs inside the mod loader, where LivingEntity is woven, and tells what happened in lines. */
    public static final class Game implements IntFunction<List<String>> {
        private final List<String> lines = new ArrayList<>();
        private UserConnection connection;

        @Override
        public List<String> apply(final int target) {
            connection = new UserConnection();
            ViaFabricPlus.api().connect(new ProtocolVersion(target, "target"), connection);
            lines.add("client " + new LivingEntity(new Level(true)).interpolation().getClass().getSimpleName());
            lines.add("server " + new LivingEntity(new Level(false)).interpolation().getClass().getSimpleName());
            // The skip flag is set before the second swing and cleared before the third, so the
            // third shows that clearing it brings the packet back.
            final LocalPlayer player = new LocalPlayer(new Level(true));
            swing(player, InteractionHand.OFF_HAND, "player OFF_HAND");
            ((ILivingEntity) player).viaFabricPlus$setSkipSwingPacket(true);
            swing(player, InteractionHand.MAIN_HAND, "skipped player");
            ((ILivingEntity) player).viaFabricPlus$setSkipSwingPacket(false);
            swing(player, InteractionHand.MAIN_HAND, "unskipped player MAIN_HAND");
            swing(new LivingEntity(new Level(true)), InteractionHand.MAIN_HAND, "other entity");
            return lines;
        }

        private void swing(final LivingEntity entity, final InteractionHand hand, final String what) {
            // The sent list keeps growing across swings, so only the packets added after this
            // index belong to this swing.
            final int before = connection.sent().size();
            entity.swing(hand, new SwingAnimation(6), false);
            final List<String> sent = connection.sent().subList(before, connection.sent().size()).stream()
                .map(packet -> packet.type().name() + " " + packet.protocol().getSimpleName() + " " + Arrays.toString(packet.data())).toList();
            lines.add(what + ": " + (sent.isEmpty() ? "nothing" : String.join(", ", sent)));
        }
    }
}
