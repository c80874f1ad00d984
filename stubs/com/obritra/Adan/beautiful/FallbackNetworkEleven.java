package com.obritra.Adan.beautiful;

/** Stand-in for an outside ad network's SDK (fallback network Eleven): shows nothing. */
final class FallbackNetworkEleven extends StandInAdNetwork {
}
