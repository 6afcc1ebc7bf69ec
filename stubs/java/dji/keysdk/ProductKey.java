/* Stand-in for the DJI Mobile SDK (dji.keysdk.ProductKey): only the members this app calls. */
package dji.keysdk;

public class ProductKey extends DJIKey {
    public static final String CONNECTION = "Connection";

    private ProductKey(int index, int subComponentIndex, String param) {
        super("Product", index, subComponentIndex, param);
    }

    public static ProductKey create(String param) {
        return new ProductKey(0, 0, param);
    }
}
