package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Places a control tree on the screen. "size" and "offset" are pixel pairs relative to the parent (a
 * missing size fills the parent), and "layer" adds to the parent's layer. A node with
 * "clips_children", or a scroll view, clips its subtree, and a scroll view's content moves back by its
 * offset along its axis.
 */
public final class NativeUiLayout {
    private NativeUiLayout() {
    }

    /** Lays the tree out on a screen of the given size, with the scroll offsets of its scroll views. */
    public static Box layout(final NativeUiScene.Node root, final float width, final float height,
                             final Map<NativeUiScene.Node, Float> offsets) {
        final Rect screen = new Rect(0.0F, 0.0F, width, height);
        return box(root, screen, 0.0F, screen, offsets);
    }

    private static Box box(final NativeUiScene.Node node, final Rect parent, final float parentLayer, final Rect clip,
                           final Map<NativeUiScene.Node, Float> offsets) {
        final Rect bounds = new Rect(parent.x + pair(node, "offset", 0, 0.0F), parent.y + pair(node, "offset", 1, 0.0F),
            pair(node, "size", 0, parent.width), pair(node, "size", 1, parent.height));
        final float layer = parentLayer + node.number("layer", 0.0F);
        final Rect inner = node.scroll() || node.flag("clips_children", false) ? clip.intersect(bounds) : clip;
        final float offset = offsets.getOrDefault(node, 0.0F);
        List<Box> children = children(node, bounds, layer, inner, offsets, 0.0F, 0.0F);
        if (offset != 0.0F) {
            // The axis follows the scrollbar track, which does not move, so it is read from the
            // unmoved children.
            final boolean horizontal = NativeUiScroll.horizontal(new Box(node, bounds, children, layer, clip, 0.0F));
            children = children(node, bounds, layer, inner, offsets, horizontal ? offset : 0.0F, horizontal ? 0.0F : offset);
        }
        return new Box(node, bounds, children, layer, clip, offset);
    }

    private static List<Box> children(final NativeUiScene.Node node, final Rect bounds, final float layer, final Rect clip,
                                      final Map<NativeUiScene.Node, Float> offsets, final float dx, final float dy) {
        final List<Box> children = new ArrayList<>();
        for (final NativeUiScene.Node child : node.children()) {
            final boolean content = node.scroll() && NativeUiScroll.content(node, child);
            final Rect parent = content ? new Rect(bounds.x - dx, bounds.y - dy, bounds.width, bounds.height) : bounds;
            children.add(box(child, parent, layer, clip, offsets));
        }
        return List.copyOf(children);
    }

    private static float pair(final NativeUiScene.Node node, final String key, final int index, final float fallback) {
        final JsonElement value = node.properties().get(key);
        if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() <= index) return fallback;
        final JsonElement item = value.getAsJsonArray().get(index);
        return item.isJsonPrimitive() && item.getAsJsonPrimitive().isNumber() ? item.getAsFloat() : fallback;
    }

    /**
     * A placed control. clip is the area its ancestors let it show in, and scrollOffset how far a
     * scroll view's content has moved back.
     */
    public record Box(NativeUiScene.Node node, Rect bounds, List<Box> children, float layer, Rect clip, float scrollOffset) {
        /** The area in which a scroll view shows its content. */
        public Rect scrollViewport() {
            return bounds;
        }

        public Rect visibleBounds() {
            return bounds.intersect(clip);
        }
    }

    /** A rectangle that holds its left and top edges but not its right and bottom ones. */
    public record Rect(float x, float y, float width, float height) {
        public Rect intersect(final Rect other) {
            final float left = Math.max(x, other.x);
            final float top = Math.max(y, other.y);
            return new Rect(left, top, Math.max(0.0F, Math.min(x + width, other.x + other.width) - left),
                Math.max(0.0F, Math.min(y + height, other.y + other.height) - top));
        }

        public boolean contains(final double pointX, final double pointY) {
            return pointX >= x && pointX < x + width && pointY >= y && pointY < y + height;
        }
    }
}
