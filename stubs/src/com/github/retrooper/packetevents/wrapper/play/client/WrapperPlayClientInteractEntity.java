// Stand-in for the PacketEvents wrapper of the client's interact-entity packet (test host).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientInteractEntity extends PacketWrapper<WrapperPlayClientInteractEntity> {
    public enum InteractAction {
        INTERACT, ATTACK, INTERACT_AT
    }

    // No field initializers: read() fills them from the super constructor.
    private int entityId;
    private InteractAction action;

    public WrapperPlayClientInteractEntity(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperPlayClientInteractEntity(int entityId, InteractAction action) {
        super(PacketType.Play.Client.INTERACT_ENTITY);
        this.entityId = entityId;
        this.action = action;
    }

    @Override
    public void read() {
        // Only the entity id and action are read here; PacketEvents also reads the target
        // position, hand and sneaking flag where the packet carries them.
        entityId = readVarInt();
        action = InteractAction.values()[readVarInt()];
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeVarInt(action.ordinal());
    }

    public int getEntityId() {
        return entityId;
    }

    public InteractAction getAction() {
        return action;
    }
}
