/*
 * Defines the three packets of the dialogue editor: Request asks for an NPC's tree by entity id,
 * Data returns it, and Save sends an edited tree back. NpcNetworking acts on Request only when the
 * id resolves to an NpcEntity in the player's level. It passes Data to the client's dialogueData
 * handler and Save to NpcEditing.saveDialogue.
 */
package com.welsaren.network;

import com.welsaren.Constants;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Dialogue editor traffic: the editor opens the dialogue tree of an NPC
 * and saves it.
 */
public final class DialoguePayloads {

    private DialoguePayloads() {}

    /** Editor → server: which NPC's tree to open. */
    public record Request(int entityId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(Constants.id("request_dialogue"));
        /**
         * A single VarInt; an id that does not name a loaded NpcEntity is ignored by
         * NpcNetworking.handleRequestDialogue.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Request::entityId, Request::new);
        @Override public CustomPacketPayload.Type<Request> type() { return TYPE; }
    }

    /** Server → editor: current tree plus greeting and user count. */
    public record Data(int entityId, String dialogueId, String rawJson, String greeting, int users)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Data> TYPE = new CustomPacketPayload.Type<>(Constants.id("dialogue_data"));
        /**
         * The order is entityId, dialogueId, rawJson, greeting, users; the tree JSON uses
         * BIG_STRING while the short strings use STRING_UTF8.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Data> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Data::entityId,
                ByteBufCodecs.STRING_UTF8, Data::dialogueId,
                OpenEditorPayload.BIG_STRING, Data::rawJson,
                ByteBufCodecs.STRING_UTF8, Data::greeting,
                ByteBufCodecs.VAR_INT, Data::users, Data::new);
        @Override public CustomPacketPayload.Type<Data> type() { return TYPE; }
    }

    /** Editor → server: save the tree with the given scope. */
    public record Save(int entityId, String dialogueId, String rawJson, int scope) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Save> TYPE = new CustomPacketPayload.Type<>(Constants.id("save_dialogue"));
        /**
         * scope travels as a plain VarInt, and which values are accepted is decided by
         * NpcEditing.saveDialogue.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Save> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Save::entityId,
                ByteBufCodecs.STRING_UTF8, Save::dialogueId,
                OpenEditorPayload.BIG_STRING, Save::rawJson,
                ByteBufCodecs.VAR_INT, Save::scope, Save::new);
        @Override public CustomPacketPayload.Type<Save> type() { return TYPE; }
    }
}
