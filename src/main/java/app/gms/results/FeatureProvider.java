package app.gms.results;

/**
 * Implementations report the features they expose, as an array.
 */
public interface FeatureProvider {
    w4.d_2[] getFeatures();
}
