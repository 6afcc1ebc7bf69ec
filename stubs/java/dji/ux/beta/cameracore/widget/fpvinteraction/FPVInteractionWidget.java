/* Stand-in for the DJI UX SDK beta (dji.ux.beta.cameracore.widget.fpvinteraction.FPVInteractionWidget): only the members this app calls. */
package dji.ux.beta.cameracore.widget.fpvinteraction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FPVInteractionWidget extends View {
    private boolean interactionEnabled = true;

    public FPVInteractionWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isInteractionEnabled() {
        return interactionEnabled;
    }

    public void setInteractionEnabled(boolean enabled) {
        // Only the flag is stored here; the UX SDK widget also acts on taps on the video feed.
        interactionEnabled = enabled;
    }
}
