/*
 * Declares an empty abstract class with no fields or methods, for subclasses to extend.
 */
package cordova.plugins.ads;

public abstract class AdsMarkerBase {
}
