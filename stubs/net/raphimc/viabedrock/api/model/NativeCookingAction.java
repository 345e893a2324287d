// Stand-in for the translator's recipe book actions of a cooking screen: each mode is bound to the
// button that asks for it.
package net.raphimc.viabedrock.api.model;

public interface NativeCookingAction {
    enum Mode {
        ONE("button.menu_select"),
        ALL("button.menu_secondary_select");

        private final String button;

        Mode(final String button) {
            this.button = button;
        }

        public String button() {
            return button;
        }
    }
}
