/*
 * Stand-in for the vendor's addition to android.content.pm.PackageManager. Only the members below
 * that android-all lacks are merged into it at build time.
 */
package android.content.pm;

public abstract class PackageManager {

    /** In android-all; declared here only to compile. */
    public abstract FeatureInfo[] getSystemAvailableFeatures();

    /** The version of the available system feature of that name, -1 without it. */
    public int getSystemFeatureLevel(String name) {
        FeatureInfo[] features = getSystemAvailableFeatures();
        if (features != null) {
            for (FeatureInfo feature : features) {
                if (name.equals(feature.name)) {
                    return feature.version;
                }
            }
        }
        return -1;
    }
}
