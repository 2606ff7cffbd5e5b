// Stand-in for the image loader's entry point under its shrunk name; everything comes from Glide.
package com.bumptech.glide;

public class c_2 extends Glide {
}
