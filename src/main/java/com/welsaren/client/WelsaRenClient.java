/*
 * Wires each kind of server message to the client screen, HUD piece or cache that handles it, by
 * handing method references to the networking layer. The layer ids name the HUD layers for the
 * reputation card and the quest list.
 */
package com.welsaren.client;

import com.welsaren.Constants;
import com.welsaren.network.NpcNetworking;

import net.minecraft.resources.Identifier;

/** Client-only setup. The client enables networking by calling {@code setClientHandlers}. */
public final class WelsaRenClient {

    /** HUD layer id for the reputation card. */
    public static final Identifier REPUTATION_CARD_LAYER = Constants.id("reputation_card");
    /** HUD layer id for the quest objective list. */
    public static final Identifier QUEST_HUD_LAYER = Constants.id("quest_hud");

    private WelsaRenClient() {}

    public static void init() {
        // The arguments are positional, so they must follow the ClientHandlers parameter order;
        // swapping two with the same signature would still compile.
        NpcNetworking.setClientHandlers(new NpcNetworking.ClientHandlers(
            DialogueScreen::open,
            DialogueScreen::closeFromServer,
            ReputationCard::show,
            FactionsScreen::open,
            ClientQuests::onSync,
            QuestHud::notice,
            QuestOfferScreen::open,
            ClientQuests::onRewardChoice,
            ClientQuests::onMarkers,
            NpcEditorScreen::open,
            NpcEditorScreen::result,
            ClientSkins::onData,
            ClientSkins::onLibrary,
            DialogueGraphScreen::open,
            ClientContent::onIndex,
            ClientContent::onFile,
            ClientContent::onSaved,
            ClientCustom::onManifest,
            ClientCustom::onFilePart
        ));
    }
}
