// Stand-in for Minecraft's ServerPlayer: a connected player on the server. The chat lines it
// receives are kept in order in {@link #chat}; the last action bar text in {@link #actionBar}.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Entity {

    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public final List<String> chat = new ArrayList<>();
    public String actionBar = "";
    public int swingTime;

    private final GameProfile profile;
    private final RandomSource random;
    private ServerLevel level;
    /**
     * Health and the three flags below never change in this stub, unlike Minecraft's player.
     */
    private float health = 20.0F;
    private boolean usingItem;
    private boolean crouching;
    private boolean sprinting;

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(profile.id());
        this.level = level;
        this.profile = profile;
        // Seeded from the profile id, so each player's rolls repeat from run to run; Minecraft's
        // player random is not seeded from the player.
        this.random = new RandomSource(profile.id().getLeastSignificantBits());
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public String getScoreboardName() {
        return profile.name();
    }

    public ServerLevel level() {
        return level;
    }

    public RandomSource getRandom() {
        return random;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(level.getServer(), this);
    }

    public boolean setGameMode(GameType gameType) {
        return gameMode.changeGameModeForPlayer(gameType);
    }

    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    /** A player is removed once it has left the server. */
    public boolean isRemoved() {
        return !level.getServer().getPlayerList().getPlayers().contains(this);
    }

    public float getHealth() {
        return health;
    }

    public boolean isUsingItem() {
        return usingItem;
    }

    public boolean isCrouching() {
        return crouching;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    /**
     * Ignores relatives and setCamera and always returns true; Minecraft treats the coordinates
     * named in relatives as offsets from the current ones.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
                              float yaw, float pitch, boolean setCamera) {
        this.level = level;
        connection.teleport(x, y, z, yaw, pitch);
        return true;
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** With {@code overlay} the text goes to the action bar above the hotbar, not to the chat. */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) {
            actionBar = message.getString();
        } else {
            chat.add(message.getString());
        }
    }
}
