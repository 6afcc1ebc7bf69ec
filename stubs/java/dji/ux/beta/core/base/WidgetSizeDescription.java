/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.base.WidgetSizeDescription): only the members this app calls. */
package dji.ux.beta.core.base;

public class WidgetSizeDescription {
    private final SizeType sizeType;
    private final Dimension widthDimension;
    private final Dimension heightDimension;

    public WidgetSizeDescription(SizeType sizeType, Dimension widthDimension, Dimension heightDimension) {
        this.sizeType = sizeType;
        this.widthDimension = widthDimension;
        this.heightDimension = heightDimension;
    }

    public SizeType getSizeType() {
        return sizeType;
    }

    public Dimension getWidthDimension() {
        return widthDimension;
    }

    public Dimension getHeightDimension() {
        return heightDimension;
    }

    public enum SizeType { RATIO, OTHER }

    public enum Dimension { EXPAND, WRAP }
}
