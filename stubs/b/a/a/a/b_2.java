// Stand-in for the folder chooser's settings under their shrunk name: the name offered for a new
// folder and whether the user may change it. e() starts a builder; its a() builds.
package b.a.a.a;

public class b_2 {

    final String newFolderName;
    final boolean newFolderNameEditable;

    private b_2(Builder builder) {
        newFolderName = builder.newFolderName;
        newFolderNameEditable = builder.newFolderNameEditable;
    }

    /** Starts building settings. */
    public static Builder e() {
        return new Builder();
    }

    public static class Builder {

        private String newFolderName = "New folder";
        private boolean newFolderNameEditable;

        Builder() {
        }

        /** Sets the name offered for a new folder. */
        public Builder a(String newFolderName) {
            this.newFolderName = newFolderName;
            return this;
        }

        /** Sets whether the user may change the new folder's name. */
        public Builder b(boolean newFolderNameEditable) {
            this.newFolderNameEditable = newFolderNameEditable;
            return this;
        }

        /** Builds the settings. */
        public b_2 a() {
            return new b_2(this);
        }
    }
}
