// Stand-in for Minecraft's ResourceKey: a typed key named by an Identifier.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
}
