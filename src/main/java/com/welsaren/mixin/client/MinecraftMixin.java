/*
 * Widens the array of repository sources while the client builds its pack repository. It appends
 * ClientCustom.SOURCE, so the pack generated from the server's custom content is offered next to
 * the built-in sources.
 */
package com.welsaren.mixin.client;

import com.welsaren.client.ClientCustom;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.RepositorySource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Offers the pack generated from the server's custom content to the client's pack repository. */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    @ModifyArg(method = "<init>", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/packs/repository/PackRepository;<init>([Lnet/minecraft/server/packs/repository/RepositorySource;)V"))
    private RepositorySource[] welsaren$customPack(RepositorySource[] sources) {
        // A copy one element longer keeps the original sources in their order and puts the custom
        // source last, without writing into the array that was passed in.
        RepositorySource[] all = Arrays.copyOf(sources, sources.length + 1);
        all[sources.length] = ClientCustom.SOURCE;
        return all;
    }
}
