package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.List;

/**
 * Scroll range and scrollbar geometry of scroll views. A view names its parts in "scrollbar_track",
 * "scrollbar_box" (the thumb) and "scroll_box_and_track_panel"; its other children are its content.
 */
public final class NativeUiScroll {
    private static final List<String> PARTS = List.of("scrollbar_track", "scrollbar_box", "scroll_box_and_track_panel");

    private NativeUiScroll() {
    }

    static boolean content(final NativeUiScene.Node view, final NativeUiScene.Node child) {
        return PARTS.stream().noneMatch(part -> child.name().equals(view.string(part, "")));
    }

    /** How far the content overhangs the viewport along the view's axis; 0 when nothing scrolls. */
    public static float maximum(final NativeUiLayout.Box view) {
        if (!view.node().scroll()) return 0.0F;
        final boolean horizontal = horizontal(view);
        final NativeUiLayout.Rect viewport = view.scrollViewport();
        float end = horizontal ? viewport.x() : viewport.y();
        for (final NativeUiLayout.Box child : view.children()) {
            if (!content(view.node(), child.node())) continue;
            final NativeUiLayout.Rect bounds = child.bounds();
            end = Math.max(end, horizontal ? bounds.x() + bounds.width() : bounds.y() + bounds.height());
        }
        // The content stands moved back by the current offset.
        final float viewportEnd = horizontal ? viewport.x() + viewport.width() : viewport.y() + viewport.height();
        return Math.max(0.0F, end + view.scrollOffset() - viewportEnd);
    }

    /** The first box of that name below the given one, in tree order; null for "" or none. */
    public static NativeUiLayout.Box descendant(final NativeUiLayout.Box box, final String name) {
        if (name.isEmpty()) return null;
        for (final NativeUiLayout.Box child : box.children()) {
            final NativeUiLayout.Box found = child.node().name().equals(name) ? child : descendant(child, name);
            if (found != null) return found;
        }
        return null;
    }

    /** A view scrolls sideways when its track is wider than tall. */
    public static boolean horizontal(final NativeUiLayout.Box view) {
        final NativeUiLayout.Box track = descendant(view, view.node().string("scrollbar_track", ""));
        return track != null && track.bounds().width() > track.bounds().height();
    }

    /**
     * Places the thumb on the track for the offset, sized as the viewport is to the whole content;
     * null when the view names no track or thumb.
     */
    public static Model model(final NativeUiLayout.Box view, final float offset) {
        final NativeUiLayout.Box track = descendant(view, view.node().string("scrollbar_track", ""));
        final NativeUiLayout.Box thumb = descendant(view, view.node().string("scrollbar_box", ""));
        if (track == null || thumb == null) return null;
        final boolean horizontal = horizontal(view);
        final float maximum = maximum(view);
        final float viewport = horizontal ? view.scrollViewport().width() : view.scrollViewport().height();
        final float length = horizontal ? track.bounds().width() : track.bounds().height();
        final float extent = length * viewport / (viewport + maximum);
        final float origin = horizontal ? track.bounds().x() : track.bounds().y();
        final float start = origin + (maximum > 0.0F ? Math.clamp(offset / maximum, 0.0F, 1.0F) * (length - extent) : 0.0F);
        return new Model(track, thumb, horizontal, origin, length, start, extent, maximum);
    }

    /** The scrollbar of one view along its axis: the track from origin over length, the thumb from start over extent. */
    public record Model(NativeUiLayout.Box track, NativeUiLayout.Box originalThumb, boolean horizontal, float origin,
                        float length, float start, float extent, float maximum) {
        public float pointer(final double x, final double y) {
            return (float) (horizontal ? x : y);
        }

        /** The offset that puts the thumb's grab point under the pointer, unclamped. */
        public float offsetAt(final float pointer, final float grab) {
            final float travel = length - extent;
            return travel > 0.0F ? (pointer - grab - origin) / travel * maximum : 0.0F;
        }

        public boolean containsThumb(final double x, final double y) {
            final NativeUiLayout.Rect across = originalThumb.bounds();
            return (horizontal ? new NativeUiLayout.Rect(start, across.y(), extent, across.height())
                : new NativeUiLayout.Rect(across.x(), start, across.width(), extent)).contains(x, y);
        }

        public boolean containsTrack(final double x, final double y) {
            return track.bounds().contains(x, y);
        }
    }
}
