package app.config;

/**
 * Marks the StringListParcel constructor that reads from a Parcel; it carries nothing.
 */
public final class ParcelMarker {
    private ParcelMarker() { }
}
