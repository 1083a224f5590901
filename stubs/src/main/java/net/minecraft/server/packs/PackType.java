// Stand-in (plain host) for the two kinds of packs: the client's resources and the server's data.
package net.minecraft.server.packs;

public enum PackType { CLIENT_RESOURCES, SERVER_DATA }
