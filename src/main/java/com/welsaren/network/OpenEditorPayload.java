/*
 * Carries what the client needs to open the NPC editor: the entity id, template name, raw and
 * effective trait JSON, a users count, a home position and a facing. CODEC writes the fields in a
 * fixed order. The decoder reads them back in that same order, because Java evaluates the
 * constructor arguments left to right. BIG_STRING is package-visible so that SaveNpcPayload can
 * send its raw JSON back under the same limit.
 */
package com.welsaren.network;

import com.welsaren.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** S→C: open the editor for an NPC. NPC traits travel as JSON; the raw and the
 *  effective JSON are sent separately. */
public record OpenEditorPayload(int entityId, String template, String rawJson, String effectiveJson, int users, Vec3 home, float yaw, float pitch)
        implements CustomPacketPayload {
    /**
     * Raises the string cap to 256 * 1024 = 262144 characters for the two JSON fields; the
     * template uses plain STRING_UTF8 with its smaller default cap.
     */
    static final StreamCodec<ByteBuf, String> BIG_STRING = ByteBufCodecs.stringUtf8(256 * 1024);

    public static final Type<OpenEditorPayload> TYPE = new Type<>(Constants.id("open_editor"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenEditorPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                ByteBufCodecs.VAR_INT.encode(buf, p.entityId);
                ByteBufCodecs.STRING_UTF8.encode(buf, p.template);
                BIG_STRING.encode(buf, p.rawJson);
                BIG_STRING.encode(buf, p.effectiveJson);
                ByteBufCodecs.VAR_INT.encode(buf, p.users);
                // The home Vec3 goes out as three raw doubles, x then y then z, 24 bytes in all;
                // the decoder's new Vec3(readDouble(), readDouble(), readDouble()) relies on that
                // same order.
                buf.writeDouble(p.home.x);
                buf.writeDouble(p.home.y);
                buf.writeDouble(p.home.z);
                buf.writeFloat(p.yaw);
                buf.writeFloat(p.pitch);
            },
            buf -> new OpenEditorPayload(
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    BIG_STRING.decode(buf),
                    BIG_STRING.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    buf.readFloat(),
                    buf.readFloat())
    );

    @Override
    public Type<OpenEditorPayload> type() {
        return TYPE;
    }
}
