/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.extension.ViewExtensions): only the members this app calls. */
package dji.ux.beta.core.extension;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

public final class ViewExtensions {
    public static Drawable getDrawable(View view, int id) {
        return ContextCompat.getDrawable(view.getContext(), id);
    }

    public static String getString(View view, int id) {
        return view.getResources().getString(id);
    }

    public static int getColor(View view, int id) {
        return ContextCompat.getColor(view.getContext(), id);
    }

    public static Drawable getImageDrawable(ImageView view) {
        return view.getDrawable();
    }

    public static void setImageDrawable(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
    }

    public static void setTextColor(TextView view, int color) {
        view.setTextColor(color);
    }

    public static void showShortToast(View view, String text) {
        Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(View view, String text) {
        Toast.makeText(view.getContext(), text, Toast.LENGTH_LONG).show();
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    public static void toggleVisibility(View view) {
        view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
