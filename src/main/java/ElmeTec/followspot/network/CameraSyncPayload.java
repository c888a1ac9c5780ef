/*
 * Carries camera state from server to client in one record, written field by field by a
 * hand-written stream codec. Decode reads the fields in exactly the order encode writes them, so
 * adding or reordering a field means changing both together.
 */
package ElmeTec.followspot.network;

import ElmeTec.followspot.FollowSpot;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * S2C：同步相机状态给客户端。{@code active=false} 表示相机未激活。
 * 字段：是否激活、目标 UUID、目标显示名、模式、相机坐标、相机角度。
 */
public record CameraSyncPayload(
        boolean active,
        UUID target,
        String targetName,
        int mode,
        double x, double y, double z,
        float yaw, float pitch) implements CustomPacketPayload {

    /**
     * Target used in inactive payloads, so encode always has a UUID to write.
     */
    public static final UUID NIL_UUID = new UUID(0L, 0L);

    public static final Type<CameraSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath(FollowSpot.MODID, "camera_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CameraSyncPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public CameraSyncPayload decode(RegistryFriendlyByteBuf buf) {
                    boolean active = buf.readBoolean();
                    UUID target = buf.readUUID();
                    // Both sides cap the name at 64 characters. Encoding a longer name throws, so
                    // senders must keep targetName within that limit.
                    String name = buf.readUtf(64);
                    // VarInt encoding keeps small mode values to a single byte.
                    int mode = buf.readVarInt();
                    double x = buf.readDouble();
                    double y = buf.readDouble();
                    double z = buf.readDouble();
                    float yaw = buf.readFloat();
                    float pitch = buf.readFloat();
                    return new CameraSyncPayload(active, target, name, mode, x, y, z, yaw, pitch);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, CameraSyncPayload p) {
                    buf.writeBoolean(p.active());
                    buf.writeUUID(p.target());
                    buf.writeUtf(p.targetName(), 64);
                    buf.writeVarInt(p.mode());
                    buf.writeDouble(p.x());
                    buf.writeDouble(p.y());
                    buf.writeDouble(p.z());
                    buf.writeFloat(p.yaw());
                    buf.writeFloat(p.pitch());
                }
            };

    /**
     * Builds the off state, with active false, an empty name and mode, coordinates and angles all
     * zero. Receivers should check active before trusting any other field.
     */
    public static CameraSyncPayload inactive() {
        return new CameraSyncPayload(false, NIL_UUID, "", 0, 0D, 0D, 0D, 0F, 0F);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
