package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * An authored toggle: its group (the symbol of "toggle_name"), the index that
 * "toggle_group_forced_index" forces (below 0 when absent), whether it is a radio toggle of its group,
 * its default state, the buttons that check and uncheck it (button.menu_select unless authored), and
 * whether hovering checks it and leaving unchecks it.
 */
public record NativeUiToggle(int group, int forcedIndex, boolean radio, boolean defaultChecked, int onButton,
                             int offButton, boolean onHover, boolean offHover) {
    public static NativeUiToggle parse(final JsonObject properties) {
        final JsonElement index = properties.get("toggle_group_forced_index");
        return new NativeUiToggle(
            NativeUiInput.symbol(NativeUiScene.string(properties, "toggle_name", "")),
            index != null && index.isJsonPrimitive() && index.getAsJsonPrimitive().isNumber() ? index.getAsInt() : -1,
            NativeUiScene.flag(properties, "radio_toggle_group", false),
            NativeUiScene.flag(properties, "toggle_default_state", false),
            NativeUiInput.symbol(NativeUiScene.string(properties, "toggle_on_button", "button.menu_select")),
            NativeUiInput.symbol(NativeUiScene.string(properties, "toggle_off_button", "button.menu_select")),
            !NativeUiScene.string(properties, "toggle_on_hover", "").isEmpty(),
            !NativeUiScene.string(properties, "toggle_off_hover", "").isEmpty());
    }

    /** The checked state of one toggle; its index is the forced one where authored. */
    public static final class State {
        private final NativeUiToggle toggle;
        private final int index;
        private boolean checked;

        public State(final NativeUiToggle toggle, final int index) {
            this.toggle = toggle;
            this.index = toggle.forcedIndex >= 0 ? toggle.forcedIndex : index;
            checked = toggle.defaultChecked;
        }

        /** Sets the state from outside, which is no change of the user's. */
        public void bindChecked(final boolean checked) {
            this.checked = checked;
        }

        public boolean checked() {
            return checked;
        }

        public Change hover(final boolean hovered) {
            return hovered ? toggle.onHover ? set(true) : null : toggle.offHover ? set(false) : null;
        }

        /** On an enabled transition of its button a toggle flips; a radio toggle only checks. */
        public Change button(final NativeUiInput.ButtonEvent event, final boolean enabled) {
            if (!enabled || !event.transition()) return null;
            if (checked ? !toggle.radio && event.target() == toggle.offButton : event.target() == toggle.onButton) return set(!checked);
            return null;
        }

        /** A checked radio toggle unchecks when another index of its group is checked. */
        public void sibling(final Change change) {
            if (toggle.radio && change.checked() && change.group() == toggle.group && change.index() != index) checked = false;
        }

        private Change set(final boolean value) {
            if (checked == value) return null;
            checked = value;
            return new Change(toggle.group, index, value);
        }
    }

    public record Change(int group, int index, boolean checked) {
    }
}
