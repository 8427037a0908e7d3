/*
 * Contract for any object that reports an array of Play services Feature values.
 */
package app.gms.results;

public interface FeatureProvider {
    com.google.android.gms.common.Feature[] getFeatures();
}
