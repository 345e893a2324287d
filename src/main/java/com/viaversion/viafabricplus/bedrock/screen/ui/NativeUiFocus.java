package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Directional focus navigation between the visible controls of a laid out tree. */
public final class NativeUiFocus {
    private NativeUiFocus() {
    }

    /** The visible boxes that the predicate accepts, in tree order. */
    public static List<Target> targets(final NativeUiLayout.Box root, final Predicate<NativeUiScene.Node> accepted) {
        final List<Target> targets = new ArrayList<>();
        collect(root, accepted, targets);
        return List.copyOf(targets);
    }

    private static void collect(final NativeUiLayout.Box box, final Predicate<NativeUiScene.Node> accepted, final List<Target> targets) {
        if (!box.node().flag("visible", true) || box.node().flag("ignored", false)) return;
        final NativeUiLayout.Rect visible = box.visibleBounds();
        if (accepted.test(box.node()) && visible.width() > 0.0F && visible.height() > 0.0F) targets.add(new Target(box));
        for (final NativeUiLayout.Box child : box.children()) collect(child, accepted, targets);
    }

    /**
     * The nearest target whose centre lies within 45 degrees of the direction from the focused
     * one's; with nothing focused, the one that the history points to, else the first. Targets
     * centred off the screen are out of reach. Null when there is nowhere to go.
     */
    public static Target next(final List<Target> targets, final NativeUiScene.Node focused, final Direction direction,
                              final float width, final float height, final History history) {
        final NativeUiLayout.Rect screen = new NativeUiLayout.Rect(0.0F, 0.0F, width, height);
        final List<Target> reachable = targets.stream().filter(target -> screen.contains(target.x(), target.y())).toList();
        final Target from = find(reachable, focused);
        if (from == null) {
            final Target remembered = find(reachable, history.selected);
            return remembered != null || reachable.isEmpty() ? remembered : reachable.getFirst();
        }
        Target nearest = null;
        double best = Double.MAX_VALUE;
        for (final Target target : reachable) {
            final float dx = target.x() - from.x();
            final float dy = target.y() - from.y();
            final float ahead = switch (direction) {
                case UP -> -dy;
                case DOWN -> dy;
                case LEFT -> -dx;
                case RIGHT -> dx;
            };
            final float aside = direction == Direction.UP || direction == Direction.DOWN ? dx : dy;
            final double distance = Math.hypot(dx, dy);
            if (ahead > 0.0F && Math.abs(aside) <= ahead && distance < best) {
                nearest = target;
                best = distance;
            }
        }
        return nearest;
    }

    private static Target find(final List<Target> targets, final NativeUiScene.Node node) {
        return node == null ? null : targets.stream().filter(target -> target.box().node() == node).findFirst().orElse(null);
    }

    public enum Direction {UP, DOWN, LEFT, RIGHT}

    public record Target(NativeUiLayout.Box box) {
        private float x() {
            return box.visibleBounds().x() + box.visibleBounds().width() / 2.0F;
        }

        private float y() {
            return box.visibleBounds().y() + box.visibleBounds().height() / 2.0F;
        }
    }

    /** The last selected control, followed into rebuilt trees. */
    public static final class History {
        private NativeUiScene.Node selected;

        public void select(final Target target) {
            selected = target.box().node();
        }

        /** Follows the selection to its replacement; it is forgotten once that can no longer be focused. */
        public void remap(final Map<NativeUiScene.Node, NativeUiScene.Node> replacements, final List<Target> targets) {
            final NativeUiScene.Node replacement = selected == null ? null : replacements.get(selected);
            selected = find(targets, replacement) == null ? null : replacement;
        }
    }
}
