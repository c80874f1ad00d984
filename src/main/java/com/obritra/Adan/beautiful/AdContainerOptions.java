package com.obritra.Adan.beautiful;

/**
 * How a network lays its ad out in a view group (FallbackAdNetwork.tryShowInGroup). No network in
 * this build shows one, so there is nothing to choose.
 */
final class AdContainerOptions {
}
