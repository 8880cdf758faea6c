// Stand-in for the PacketEvents click event actions and their registry by name (test host).
package com.github.retrooper.packetevents.protocol.chat.clickevent;

import com.github.retrooper.packetevents.protocol.dialog.Dialog;
import com.github.retrooper.packetevents.protocol.nbt.NBTString;
import com.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class ClickEventActions {
    public static final ClickEventAction<OpenUrlClickEvent> OPEN_URL = text("open_url", "url", OpenUrlClickEvent::new, OpenUrlClickEvent::url);
    public static final ClickEventAction<OpenFileClickEvent> OPEN_FILE = text("open_file", "path", OpenFileClickEvent::new, OpenFileClickEvent::path);
    public static final ClickEventAction<RunCommandClickEvent> RUN_COMMAND = text("run_command", "command", RunCommandClickEvent::new, RunCommandClickEvent::command);
    public static final ClickEventAction<SuggestCommandClickEvent> SUGGEST_COMMAND = text("suggest_command", "command", SuggestCommandClickEvent::new, SuggestCommandClickEvent::command);
    public static final ClickEventAction<ChangePageClickEvent> CHANGE_PAGE = text("change_page", "page", ChangePageClickEvent::new, ChangePageClickEvent::page);
    public static final ClickEventAction<CopyToClipboardClickEvent> COPY_TO_CLIPBOARD = text("copy_to_clipboard", "value", CopyToClipboardClickEvent::new, CopyToClipboardClickEvent::value);
    public static final ClickEventAction<ShowDialogClickEvent> SHOW_DIALOG = new ClickEventAction<>("show_dialog",
            (c, w) -> new ShowDialogClickEvent(new Dialog(c.getTagOrNull("dialog"))),
            (c, w, e) -> c.setTag("dialog", e.dialog().data()));
    public static final ClickEventAction<CustomClickEvent> CUSTOM = new ClickEventAction<>("custom",
            (c, w) -> new CustomClickEvent(new ResourceLocation(c.getStringTagValueOrThrow("id")), c.getTagOrNull("payload")),
            (c, w, e) -> {
                c.set("id", e.id(), ResourceLocation::encode, w);
                if (e.payload() != null) c.setTag("payload", e.payload());
            });

    private static final Registry REGISTRY = new Registry(List.of(OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND,
            CHANGE_PAGE, COPY_TO_CLIPBOARD, SHOW_DIALOG, CUSTOM));

    private ClickEventActions() {
    }

    public static Registry getRegistry() {
        return REGISTRY;
    }

    private static <T extends ClickEvent> ClickEventAction<T> text(String name, String field, Function<String, T> make, Function<T, String> value) {
        return new ClickEventAction<>(name, (c, w) -> make.apply(c.getStringTagValueOrThrow(field)),
                (c, w, e) -> c.setTag(field, new NBTString(value.apply(e))));
    }

    public static final class Registry {
        private final Map<ResourceLocation, ClickEventAction<?>> byName = new HashMap<>();

        Registry(List<ClickEventAction<?>> actions) {
            for (ClickEventAction<?> a : actions) byName.put(a.getName(), a);
        }

        public ClickEventAction<?> getByNameOrThrow(String name) {
            ClickEventAction<?> a = byName.get(new ResourceLocation(name));
            if (a == null) throw new IllegalArgumentException("unknown click event action: " + name);
            return a;
        }
    }
}
