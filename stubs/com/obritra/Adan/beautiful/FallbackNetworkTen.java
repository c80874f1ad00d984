package com.obritra.Adan.beautiful;

/** Stand-in for an outside ad network's SDK (fallback network Ten): shows nothing. */
final class FallbackNetworkTen extends StandInAdNetwork {
}
