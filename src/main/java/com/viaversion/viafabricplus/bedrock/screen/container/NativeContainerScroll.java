/*
 * Keeps scroll offsets for the scroll views of a native container screen across rebuilds of its UI
 * scene. Offsets are stored under a path string built from node names and inventory slots, because
 * the node objects change between rebuilds. offsets() re-indexes the scene, maps each scroll node
 * to its path and returns the saved offsets for layout. wheel, press, drag and release turn
 * pointer input into clamped offsets: press starts a thumb drag, and drag follows it until
 * release. Boxes passed in must come from nodes indexed by the latest offsets() call, since paths
 * are looked up by node identity.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScroll;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

final class NativeContainerScroll {
    /**
     * Offsets by path; entries outlive the nodes and are reused when a rebuilt scene has a node
     * with the same path.
     */
    private final Map<String, Float> positions = new HashMap<>();
    /**
     * Keyed by node identity and refilled by each offsets() call, so it only knows nodes of the
     * latest scene.
     */
    private final Map<NativeUiScene.Node, String> paths = new IdentityHashMap<>();
    /**
     * Path of the view under a thumb drag, or null when no drag is active.
     */
    private String dragging;
    private NativeUiScene.Node animationTarget;
    /**
     * Pointer distance from the thumb start, taken at press time so that dragging does not make
     * the thumb jump.
     */
    private float grab;

    Map<NativeUiScene.Node, Float> offsets(NativeUiScene.Node root) {
        // Re-resolve the animation target by path, since the scene nodes are rebuilt
        final var target = paths.get(this.animationTarget);
        paths.clear();
        final var result = new IdentityHashMap<NativeUiScene.Node, Float>();
        index(root, "", result);
        this.animationTarget = paths.entrySet().stream()
                .filter(entry -> entry.getValue().equals(target)).map(Map.Entry::getKey).findFirst().orElse(null);
        return result;
    }

    NativeUiScene.Node animationTarget() {
        return animationTarget;
    }

    private void index(NativeUiScene.Node node, String parent, Map<NativeUiScene.Node, Float> result) {
        // A root named root holding list with inventory_slot 3 gives /root and /root/list#3; the
        // slot suffix separates same-named nodes that carry different slots.
        final var path = parent + "/" + node.name() + (node.properties().has("inventory_slot") ? "#" + node.properties().get("inventory_slot").getAsInt() : "");
        // Only scroll nodes are recorded, but every ancestor still contributes its name to the
        // path.
        if (node.scroll()) {
            paths.put(node, path);
            result.put(node, positions.getOrDefault(path, 0.0F));
        }
        for (final var child : node.children()) index(child, path, result);
    }

    boolean wheel(NativeUiLayout.Box root, double x, double y, double horizontal, double vertical) {
        final var view = target(root, x, y, false);
        if (view == null) return false;
        this.animationTarget = view.node();
        // Horizontal wheel movement is used only on a horizontal view and only when nonzero. With
        // vertical 1, the default speed 18 and offset 40, the new offset is 22 before set() clamps
        // it.
        final double delta = NativeUiScroll.horizontal(view) && horizontal != 0 ? horizontal : vertical;
        set(view, offset(view) - (float) delta * view.node().number("scroll_speed", 18.0F));
        return true;
    }
    boolean press(NativeUiLayout.Box root, double x, double y) {
        final var view = target(root, x, y, true);
        if (view == null) return false;
        this.animationTarget = view.node();
        final var model = NativeUiScroll.model(view, offset(view));
        // On the thumb, grab keeps the pointer's distance from the thumb start; elsewhere on the
        // track the thumb is centered on the pointer.
        this.grab = model.containsThumb(x, y) ? model.pointer(x, y) - model.start() : model.extent() / 2.0F;
        dragging = paths.get(view.node());
        set(view, model.offsetAt(model.pointer(x, y), grab));
        return true;
    }

    boolean drag(NativeUiLayout.Box root, double x, double y) {
        if (dragging == null) return false;
        // If the dragged view is missing from the rebuilt tree, the drag is still consumed but no
        // offset changes.
        final var view = find(root, dragging);
        if (view != null) this.animationTarget = view.node();
        final var model = view == null ? null : NativeUiScroll.model(view, offset(view));
        // grab is capped at the current thumb extent in case the thumb shrank since the press.
        if (model != null) set(view, model.offsetAt(model.pointer(x, y), Math.min(grab, model.extent())));
        return true;
    }

    boolean release() {
        if (dragging == null) return false;
        dragging = null;
        return true;
    }

    private float offset(NativeUiLayout.Box view) { return positions.getOrDefault(paths.get(view.node()), 0.0F); }
    private void set(NativeUiLayout.Box view, float offset) {
        // Offsets are clamped to the range from 0 to the view's maximum, so a clamped value is
        // what gets stored.
        positions.put(paths.get(view.node()), Math.clamp(offset, 0.0F, NativeUiScroll.maximum(view)));
    }

    private NativeUiLayout.Box find(NativeUiLayout.Box box, String path) {
        if (path.equals(paths.get(box.node()))) return box;
        for (final var child : box.children()) { final var result = find(child, path); if (result != null) return result; }
        return null;
    }

    private NativeUiLayout.Box target(NativeUiLayout.Box box, double x, double y, boolean track) {
        // A hidden or disabled node, or a point outside its clip, excludes its whole subtree.
        if (!box.node().flag("visible", true) || !box.node().flag("enabled", true) || !box.clip().contains(x, y)) return null;
        // Innermost, topmost scroll view takes precedence
        for (final var child : box.children().reversed()) { final var result = target(child, x, y, track); if (result != null) return result; }
        if (!box.node().scroll() || NativeUiScroll.maximum(box) <= 0.0F) return null;
        // Wheel hits need the point inside the view's bounds; press hits need it on the scrollbar
        // track with an enabled thumb.
        if (!track) return box.bounds().contains(x, y) ? box : null;
        final var model = NativeUiScroll.model(box, offset(box));
        return model == null || !model.originalThumb().node().flag("enabled", true) || !model.containsTrack(x, y) ? null : box;
    }
}
