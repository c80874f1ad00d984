package com.obritra.Adan.beautiful;

/** Stand-in for an outside ad network's SDK (fallback network Twelve): shows nothing. */
final class FallbackNetworkTwelve extends StandInAdNetwork {
}
