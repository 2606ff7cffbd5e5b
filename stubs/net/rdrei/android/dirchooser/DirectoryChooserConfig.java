// Stand-in for the folder chooser's settings: the name offered for a new folder and whether the
// user may change it.
package net.rdrei.android.dirchooser;

public class DirectoryChooserConfig {

    final String newFolderName;
    final boolean newFolderNameEditable;

    private DirectoryChooserConfig(Builder builder) {
        newFolderName = builder.newFolderName;
        newFolderNameEditable = builder.newFolderNameEditable;
    }

    /** Starts building settings. */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String newFolderName = "New folder";
        private boolean newFolderNameEditable;

        Builder() {
        }

        /** Sets the name offered for a new folder. */
        public Builder newDirectoryName(String newFolderName) {
            this.newFolderName = newFolderName;
            return this;
        }

        /** Sets whether the user may change the new folder's name. */
        public Builder allowNewDirectoryNameModification(boolean newFolderNameEditable) {
            this.newFolderNameEditable = newFolderNameEditable;
            return this;
        }

        /** Builds the settings. */
        public DirectoryChooserConfig build() {
            return new DirectoryChooserConfig(this);
        }
    }
}
