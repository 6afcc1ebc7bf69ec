/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.widget.radar.RadarWidget): only the members this app calls. */
package dji.ux.beta.core.widget.radar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import dji.common.product.Model;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores ranges by model and draws nothing, unlike the SDK's radar display.
 */
public class RadarWidget extends View {
    private final Map<Model, float[]> warningLevelRanges = new HashMap<>();

    public RadarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWarningLevelRanges(Model[] models, float[] ranges) {
        for (Model model : models) warningLevelRanges.put(model, ranges.clone());
    }

    public float[] getWarningLevelRanges(Model model) {
        return warningLevelRanges.get(model);
    }
}
