package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The control tree of an authored UI. A control is an object of properties with a string "type"; its
 * children come from "controls", an array of one-key objects {name: properties}.
 */
public final class NativeUiScene {
    private static final Set<String> INTERACTIVE = Set.of("button", "toggle", "slider", "edit_box");

    private NativeUiScene() {
    }

    /**
     * Builds the tree from a one-key object {name: properties}. The properties are copied, so what
     * callers write into a node never reaches the authored JSON.
     */
    public static Node parse(final JsonObject ui) {
        final Map.Entry<String, JsonElement> root = ui.entrySet().iterator().next();
        return node(root.getKey(), root.getValue().getAsJsonObject().deepCopy());
    }

    private static Node node(final String name, final JsonObject properties) {
        final List<Node> children = new ArrayList<>();
        final JsonElement controls = properties.get("controls");
        if (controls != null && controls.isJsonArray()) for (final JsonElement control : controls.getAsJsonArray()) {
            for (final Map.Entry<String, JsonElement> child : control.getAsJsonObject().entrySet()) {
                children.add(node(child.getKey(), child.getValue().getAsJsonObject()));
            }
        }
        return new Node(name, string(properties, "type", ""), properties, List.copyOf(children));
    }

    public static boolean flag(final JsonObject properties, final String key, final boolean fallback) {
        final JsonElement value = properties.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
            ? value.getAsBoolean() : fallback;
    }

    public static String string(final JsonObject properties, final String key, final String fallback) {
        final JsonElement value = properties.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
            ? value.getAsString() : fallback;
    }

    static float number(final JsonObject properties, final String key, final float fallback) {
        final JsonElement value = properties.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
            ? value.getAsFloat() : fallback;
    }

    /** One control. Nodes compare by identity: a rebuilt tree has new nodes. */
    public static final class Node {
        private final String name;
        private final String type;
        private final JsonObject properties;
        private final List<Node> children;

        private Node(final String name, final String type, final JsonObject properties, final List<Node> children) {
            this.name = name;
            this.type = type;
            this.properties = properties;
            this.children = children;
        }

        public String name() {
            return name;
        }

        public String type() {
            return type;
        }

        /** The node's own properties, which callers may write into. */
        public JsonObject properties() {
            return properties;
        }

        public List<Node> children() {
            return children;
        }

        public boolean flag(final String key, final boolean fallback) {
            return NativeUiScene.flag(properties, key, fallback);
        }

        public String string(final String key, final String fallback) {
            return NativeUiScene.string(properties, key, fallback);
        }

        public float number(final String key, final float fallback) {
            return NativeUiScene.number(properties, key, fallback);
        }

        public boolean scroll() {
            return type.equals("scroll_view");
        }

        /** Whether the control takes input, and so can be hovered and focused. */
        public boolean interactive() {
            return INTERACTIVE.contains(type);
        }
    }
}
