/*
 * Converts click events between NBT compounds and adventure click events, choosing the handling by
 * action. Decoding reads the action name from the "action" tag, resolves it in the
 * ClickEventActions registry and lets that action read the other fields. Encoding writes the name
 * first and then hands the same compound to the action. fromAdventure maps each adventure action
 * name to a concrete event type, and asAdventure converts the other way.
 */
package com.github.retrooper.packetevents.protocol.chat.clickevent;

import com.github.retrooper.packetevents.protocol.dialog.Dialog;
import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import com.github.retrooper.packetevents.protocol.nbt.NBTEnd;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.adventure.AdventureSupportUtil;
import com.github.retrooper.packetevents.util.adventure.NbtTagHolder;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Locale;

import org.jspecify.annotations.NullMarked;

@NullMarked
public interface ClickEvent {
    /**
     * The registered action's own decode reads the remaining fields, so the returned type depends
     * on which action is named.
     */
    static ClickEvent decode(NBTCompound compound,
                             PacketWrapper<?> wrapper) {
        String actionName = compound.getStringTagValueOrThrow("action");
        ClickEventAction<?> action = ClickEventActions.getRegistry()
                .getByNameOrThrow(actionName);
        return action.decode(compound, wrapper);
    }

    /**
     * The raw cast lets the action's encode accept this event despite the wildcard type, so the
     * event must match its own action's type; the name goes through ResourceLocation::encode with
     * the wrapper.
     */
    static void encode(NBTCompound compound,
                       PacketWrapper<?> wrapper,
                       ClickEvent clickEvent) {
        compound.set("action",
                clickEvent.getAction().getName(),
                ResourceLocation::encode,
                wrapper);
        ((ClickEventAction) clickEvent.getAction()).encode(compound, wrapper, clickEvent);
    }

    ClickEventAction<?> getAction();

    static ClickEvent fromAdventure(net.kyori.adventure.text.event.ClickEvent clickEvent) {
        // Lowercasing with Locale.ROOT keeps the match independent of the default locale, so
        // OPEN_URL matches "open_url".
        return switch (clickEvent.action().name().toLowerCase(Locale.ROOT)) {
            case "open_url" -> new OpenUrlClickEvent(AdventureSupportUtil.getStringValue(clickEvent));
            case "open_file" -> new OpenFileClickEvent(AdventureSupportUtil.getStringValue(clickEvent));
            case "run_command" -> new RunCommandClickEvent(AdventureSupportUtil.getStringValue(clickEvent));
            case "suggest_command" -> new SuggestCommandClickEvent(AdventureSupportUtil.getStringValue(clickEvent));
            case "change_page" -> new ChangePageClickEvent(AdventureSupportUtil.getStringValue(clickEvent));
            case "copy_to_clipboard" -> new CopyToClipboardClickEvent(AdventureSupportUtil.getStringValue(clickEvent));
            // Dialog and custom actions carry a typed payload instead of a string value, so the
            // payload is cast to its specific kind.
            case "show_dialog" -> {
                var payload = (net.kyori.adventure.text.event.ClickEvent.Payload.Dialog) clickEvent.payload();
                yield new ShowDialogClickEvent((Dialog) payload.dialog());
            }
            // A missing NBT holder and one holding an NBTEnd tag both become null NBT in the
            // event.
            case "custom" -> {
                var payload = (net.kyori.adventure.text.event.ClickEvent.Payload.Custom) clickEvent.payload();
                NbtTagHolder nbtTag = (NbtTagHolder) payload.nbt();
                yield new CustomClickEvent(
                        new ResourceLocation(payload.key()),
                        nbtTag == null || nbtTag.getTag() instanceof NBTEnd ? null : nbtTag.getTag());
            }
            // Any action name without a case here is rejected, with the event in the message.
            default -> throw new UnsupportedOperationException("Unsupported clickevent: " + clickEvent);
        };
    }

    net.kyori.adventure.text.event.ClickEvent asAdventure();
}
