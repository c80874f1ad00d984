package com.obritra.Adan.beautiful;

/** Stand-in for an outside ad network's SDK (fallback network Fourteen): shows nothing. */
final class FallbackNetworkFourteen extends StandInAdNetwork {
}
