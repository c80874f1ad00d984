package com.obritra.Adan.beautiful;

/** Stand-in for an outside ad network's SDK: shows nothing, like NoOpNetworkOne. */
final class FallbackNetworkEleven extends NoOpNetworkOne {
}
