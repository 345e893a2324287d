// Stand-in for the translator's furnace preferences as they are sent to the server.
package net.raphimc.viabedrock.protocol.model;

public record FurnaceOptions(int furnaceType, int leftTab, boolean filtering, int layout) {
}
