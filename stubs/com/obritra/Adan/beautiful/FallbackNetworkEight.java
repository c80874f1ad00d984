package com.obritra.Adan.beautiful;

/** Stand-in for an outside ad network's SDK (fallback network Eight): shows nothing. */
final class FallbackNetworkEight extends StandInAdNetwork {
}
