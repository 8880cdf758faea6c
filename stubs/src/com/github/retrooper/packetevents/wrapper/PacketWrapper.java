// Stand-in for the PacketEvents packet wrapper: reads/writes a packet's fields in order (test host).
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

public class PacketWrapper<T extends PacketWrapper<T>> {
    private final PacketTypeCommon packetType;
    /**
     * Fields are held as boxed Java objects in a list, not as bytes in a Netty buffer as in
     * PacketEvents, so readVarInt only casts the next element and does no varint decoding.
     */
    private final List<Object> data;
    private int readIndex;

    /** Decodes the fields the event carries. */
    public PacketWrapper(ProtocolPacketEvent event) {
        this.packetType = event.getPacketType();
        this.data = new ArrayList<>(event.getData());
        read();
    }

    /** A new packet of this type, filled by the subclass and encoded by write(). */
    public PacketWrapper(PacketTypeCommon packetType) {
        this.packetType = packetType;
        this.data = new ArrayList<>();
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    public void read() {
    }

    public void write() {
    }

    public void copy(T wrapper) {
    }

    /** Runs write() and returns the fields in wire order. */
    public List<Object> encode() {
        data.clear();
        readIndex = 0;
        write();
        return new ArrayList<>(data);
    }

    private Object next() {
        if (readIndex >= data.size()) throw new IllegalStateException("packet too short: " + packetType);
        return data.get(readIndex++);
    }

    public Component readComponent() {
        return (Component) next();
    }

    public void writeComponent(Component component) {
        data.add(component);
    }

    public double readDouble() {
        return (Double) next();
    }

    public void writeDouble(double value) {
        data.add(value);
    }

    public float readFloat() {
        return (Float) next();
    }

    public void writeFloat(float value) {
        data.add(value);
    }

    public boolean readBoolean() {
        return (Boolean) next();
    }

    public void writeBoolean(boolean value) {
        data.add(value);
    }

    public int readVarInt() {
        return (Integer) next();
    }

    public void writeVarInt(int value) {
        data.add(value);
    }
}
