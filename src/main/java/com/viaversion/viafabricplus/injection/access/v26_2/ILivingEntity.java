package com.viaversion.viafabricplus.injection.access.v26_2;

/**
 * Added to every LivingEntity by MixinLivingEntity.
 */
public interface ILivingEntity {
    /**
     * While set, swings of this entity send no swing packet.
     */
    void viaFabricPlus$setSkipSwingPacket(boolean skipSwingPacket);
}
