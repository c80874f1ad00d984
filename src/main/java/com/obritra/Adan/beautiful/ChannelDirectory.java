package com.obritra.Adan.beautiful;

/**
 * Owner of the ChannelInfo records.
 */
final class ChannelDirectory {
}
