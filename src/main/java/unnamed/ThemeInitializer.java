package unnamed;

import android.content.Context;

import com.allevia.quranonline.R;

/**
 * Makes sure the given context carries the app's theme (AppTheme) before the reciter list is built.
 * The style is laid over the context's theme without forcing, so attributes the context already
 * sets stay as they are.
 */
public class ThemeInitializer {
    public final Context context;

    public ThemeInitializer(Context context) {
        this.context = context;
    }

    public void apply() {
        context.getTheme().applyStyle(R.style.AppTheme, false);
    }
}
