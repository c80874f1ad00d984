package com.obritra.Adan.beautiful;

/** Stand-in for an outside ad network's SDK (fallback network Seven): shows nothing. */
final class FallbackNetworkSeven extends StandInAdNetwork {
}
