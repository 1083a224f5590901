/*
 * Client message that sends edited NPC traits back: the entity id, template, raw trait JSON, a
 * scope code, home position, facing and a resetGear flag. It follows OpenEditorPayload's layout
 * but carries only the raw JSON, not the effective one. It also adds scope and resetGear and has
 * no users count.
 */
package com.welsaren.network;

import com.welsaren.Constants;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * C→S: save the NPC's traits from the editor.
 * {@code scope} is {@link #ALL} or {@link #ONLY_THIS}.
 */
public record SaveNpcPayload(int entityId, String template, String rawJson, int scope,
                             Vec3 home, float yaw, float pitch, boolean resetGear)
        implements CustomPacketPayload {
    /**
     * Scope codes travel as a VAR_INT; the codec passes any other value through unchecked.
     */
    public static final int ALL = 0;
    public static final int ONLY_THIS = 1;

    public static final Type<SaveNpcPayload> TYPE = new Type<>(Constants.id("save_npc"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveNpcPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                ByteBufCodecs.VAR_INT.encode(buf, p.entityId);
                ByteBufCodecs.STRING_UTF8.encode(buf, p.template);
                // Reuses OpenEditorPayload.BIG_STRING, so JSON received in the editor can be sent
                // back under the same 262144-character cap.
                OpenEditorPayload.BIG_STRING.encode(buf, p.rawJson);
                ByteBufCodecs.VAR_INT.encode(buf, p.scope);
                buf.writeDouble(p.home.x);
                buf.writeDouble(p.home.y);
                buf.writeDouble(p.home.z);
                buf.writeFloat(p.yaw);
                buf.writeFloat(p.pitch);
                // resetGear is the last field written and must stay last in the decoder, after yaw
                // and pitch.
                buf.writeBoolean(p.resetGear);
            },
            buf -> new SaveNpcPayload(
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    OpenEditorPayload.BIG_STRING.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readBoolean())
    );

    @Override
    public Type<SaveNpcPayload> type() {
        return TYPE;
    }
}
