package com.obritra.Adan.beautiful;

/** Stand-in for an outside ad network's SDK (fallback network Six): shows nothing. */
final class FallbackNetworkSix extends StandInAdNetwork {
}
