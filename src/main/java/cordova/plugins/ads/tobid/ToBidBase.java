/*
 * Empty abstract type in the ToBid package, with no members.
 */
package cordova.plugins.ads.tobid;

public abstract class ToBidBase {
}
