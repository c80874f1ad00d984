package com.obritra.Adan.beautiful;

/** Stand-in for an outside ad network's SDK (fallback network Nine): shows nothing. */
final class FallbackNetworkNine extends StandInAdNetwork {
}
