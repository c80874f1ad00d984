package com.obritra.Adan.beautiful;

/** Stand-in for an outside ad network's SDK (fallback network Thirteen): shows nothing. */
final class FallbackNetworkThirteen extends StandInAdNetwork {
}
