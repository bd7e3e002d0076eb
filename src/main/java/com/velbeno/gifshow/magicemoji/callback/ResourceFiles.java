package com.velbeno.gifshow.magicemoji.callback;

import java.io.File;
import java.util.List;

public interface ResourceFiles {
    /**
     * A named resource with an index file and a data file.
     */
    class ResourceSpec {
        public final String name;
        public final File indexFile;
        public final File dataFile;

        /**
         * The data file comes before the index file here, the reverse of the field order, so check
         * argument order at call sites.
         */
        public ResourceSpec(String name, File dataFile, File indexFile) {
            this.name = name;
            this.dataFile = dataFile;
            this.indexFile = indexFile;
        }
    }

    /**
     * The pictures an effect carries for the user to choose from.
     */
    List<ResourceSpec> getEmbeddedPictures();
}
