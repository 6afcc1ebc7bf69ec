/* Stand-in for the DJI Mobile SDK (dji.common.product.Model): only the members this app calls. */
package dji.common.product;

public enum Model {
    MATRICE_200("Matrice 200"),
    MATRICE_210("Matrice 210"),
    MATRICE_210_RTK("Matrice 210 RTK"),
    MATRICE_200_V2("Matrice 200 V2"),
    MATRICE_210_V2("Matrice 210 V2"),
    MATRICE_210_RTK_V2("Matrice 210 RTK V2"),
    MAVIC_2_ENTERPRISE_DUAL("Mavic 2 Enterprise Dual"),
    MAVIC_AIR_2("Mavic Air 2"),
    DJI_AIR_2S("DJI Air 2S");

    private final String displayName;

    Model(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
