/*
 * When the client targets protocol 26.2 or older, this mixin changes LivingEntity so that
 * client-side entities use linear interpolation instead of stepped interpolation. It also sends
 * the old serverboard swing packet whenever the local player starts a swing. A per-entity flag,
 * set through the ILivingEntity setter, lets that packet be skipped for a given entity.
 */
package com.viaversion.viafabricplus.injection.mixin.features.v26_2.entity;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.injection.access.v26_2.ILivingEntity;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v1_21_11to26_1.packet.ServerboundPackets26_1;
import com.viaversion.viaversion.protocols.v26_2to26_3.Protocol26_2To26_3;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LinearInterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SteppedInterpolationHandler;
import net.minecraft.world.item.component.SwingAnimation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class MixinLivingEntity implements ILivingEntity {

    /**
     * While true, swing sends no extra packet. The flag keeps its value until the setter changes
     * it again.
     */
    @Unique
    private boolean viaFabricPlus$skipSwingPacket;

    @Redirect(method = "createInterpolationHandler", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/SteppedInterpolationHandler;create(Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/world/entity/InterpolationHandler;"))
    private InterpolationHandler useLinearInterpolation(Entity entity) {
        // Server-side entities, and targets newer than 26.2, keep the vanilla stepped handler.
        // Only client worlds connected at 26.2 or older get linear interpolation.
        if (!entity.level().isClientSide() || ViaFabricPlus.api().targetVersion().newerThan(ProtocolVersion.v26_2)) {
            return SteppedInterpolationHandler.create(entity);
        }

        return LinearInterpolationHandler.create(entity);
    }

    @Inject(method = "swing", at = @At("HEAD"))
    private void sendSwingPacket(InteractionHand hand, SwingAnimation animation, boolean sendToSwingingEntity, CallbackInfoReturnable<Boolean> cir) {
        if (this.viaFabricPlus$skipSwingPacket) return;
        // Only the local player's swings are reported. Swings played for other entities send
        // nothing.
        if (((LivingEntity) (Object) this) instanceof LocalPlayer && ViaFabricPlus.api().targetVersion().olderThanOrEqualTo(ProtocolVersion.v26_2)) {
            final PacketWrapper swing = PacketWrapper.create(ServerboundPackets26_1.SWING, ViaFabricPlus.api().userConnection());
            // The hand is encoded as its ordinal in the InteractionHand enum, written as a VarInt.
            swing.write(Types.VAR_INT, hand.ordinal());
            // The packet is queued through ViaVersion, with Protocol26_2To26_3 marking the stage
            // of the protocol chain it is sent from.
            swing.scheduleSendToServer(Protocol26_2To26_3.class);
        }
    }

    @Override
    public void viaFabricPlus$setSkipSwingPacket(boolean skipSwingPacket) {
        this.viaFabricPlus$skipSwingPacket = skipSwingPacket;
    }

}
