// Stand-in for RxGalleryFinal's ImageLoaderType: names the image loader a gallery uses.
package cn.finalteam.rxgalleryfinal.imageloader;

public enum ImageLoaderType {
    GLIDE
}
