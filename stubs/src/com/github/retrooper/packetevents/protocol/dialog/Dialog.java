// Stand-in for the PacketEvents dialog, kept as its NBT (test host).
package com.github.retrooper.packetevents.protocol.dialog;

import com.github.retrooper.packetevents.protocol.nbt.NBT;

import net.kyori.adventure.dialog.DialogLike;

public record Dialog(NBT data) implements DialogLike {
}
