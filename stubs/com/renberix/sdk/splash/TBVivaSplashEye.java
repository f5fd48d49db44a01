// Stand-in for the ToBid mediation SDK's splash "eye" (a splash that shrinks into a corner
// after closing); the stand-in's splashes have none, so closes report null.
package com.renberix.sdk.splash;

public interface TBVivaSplashEye {
}
