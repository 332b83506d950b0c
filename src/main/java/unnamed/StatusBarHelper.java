package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.TypedValue;
import android.widget.ImageView;

import com.allevia.quranonline.R;

import java.io.InputStream;
import java.net.URL;

/**
 * The status bar colour of the screens that set up a toolbar, and images loaded from an address.
 */
public class StatusBarHelper {

    /**
     * Colours the status bar with the theme's colorPrimaryDark, to match the toolbar.
     */
    public static void apply(Activity activity) {
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true)) {
            activity.getWindow().setStatusBarColor(value.data);
        }
    }

    /**
     * Downloads the image off the main thread and shows it on the main thread. A missing address,
     * a failed download or data that is no image leave the view as it is.
     */
    public static void loadImage(Context context, final ImageView view, final String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        final Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    mainHandler.post(() -> view.setImageBitmap(bitmap));
                }
            } catch (Exception e) {
            }
        }).start();
    }
}
