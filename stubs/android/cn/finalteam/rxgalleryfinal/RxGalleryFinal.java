// Stand-in for RxGalleryFinal: a single-choice dialog of the image files in the Pictures and DCIM
// folders; the chosen file goes to the subscribed RxBusResultDisposable as an ImageRadioResultEvent.
package cn.finalteam.rxgalleryfinal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import cn.finalteam.rxgalleryfinal.bean.MediaBean;
import cn.finalteam.rxgalleryfinal.imageloader.ImageLoaderType;
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable;
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageRadioResultEvent;

/**
 * Unlike the library, whose openGallery starts its own gallery screen of thumbnails, this stub
 * shows only file names, looks only under the Pictures and DCIM folders, and hands back just the
 * original path of the chosen file.
 */
public class RxGalleryFinal {

    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".webp"};

    private final Activity activity;
    private RxBusResultDisposable<ImageRadioResultEvent> disposable;

    private RxGalleryFinal(Activity activity) {
        this.activity = activity;
    }

    public static RxGalleryFinal with(Activity activity) {
        return new RxGalleryFinal(activity);
    }

    // Images only, one at a time, whatever the loader: the calls keep the chain of the library.
    public RxGalleryFinal image() {
        return this;
    }

    public RxGalleryFinal radio() {
        return this;
    }

    public RxGalleryFinal imageLoader(ImageLoaderType imageLoaderType) {
        return this;
    }

    public RxGalleryFinal subscribe(RxBusResultDisposable<ImageRadioResultEvent> disposable) {
        this.disposable = disposable;
        return this;
    }

    public void openGallery() {
        final List<File> images = new ArrayList<>();
        collectImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), images);
        collectImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), images);
        if (images.isEmpty()) {
            Toast.makeText(activity, "没有找到图片", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] names = new String[images.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = images.get(i).getName();
        }
        new AlertDialog.Builder(activity)
                .setTitle("选择图片")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MediaBean bean = new MediaBean();
                        bean.setOriginalPath(images.get(which).getAbsolutePath());
                        if (disposable != null) {
                            disposable.onNext(new ImageRadioResultEvent(bean));
                        }
                    }
                })
                .show();
    }

    private static void collectImages(File dir, List<File> out) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                collectImages(file, out);
            } else {
                String name = file.getName().toLowerCase(Locale.ROOT);
                for (String extension : IMAGE_EXTENSIONS) {
                    if (name.endsWith(extension)) {
                        out.add(file);
                        break;
                    }
                }
            }
        }
    }
}
