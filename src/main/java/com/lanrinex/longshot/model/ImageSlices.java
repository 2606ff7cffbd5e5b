/*
 * Bundles three lists of paths, offsets and sizes. The constructor stores the given lists without
 * copying, and the getters return those same objects.
 */
package com.lanrinex.longshot.model;

import java.util.List;

public class ImageSlices {

    List<String> paths;
    List<Integer> offsets;
    List<Integer> sizes;

    public ImageSlices(List<String> paths, List<Integer> offsets, List<Integer> sizes) {
        this.paths = paths;
        this.offsets = offsets;
        this.sizes = sizes;
    }

    public List<String> getPaths() {
        return paths;
    }

    public List<Integer> getOffsets() {
        return offsets;
    }

    public List<Integer> getSizes() {
        return sizes;
    }
}
