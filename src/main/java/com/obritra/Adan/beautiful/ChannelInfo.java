/*
 * Holds one channel's name, genre, server, description and item list for a ChannelDirectory, all
 * starting empty rather than null.
 */
package com.obritra.Adan.beautiful;

import java.util.ArrayList;
import java.util.List;

final class ChannelInfo {
    final ChannelDirectory owner;
    String name;
    String genre;
    String server;
    String description;
    List items;

    private ChannelInfo(ChannelDirectory owner) {
        this.owner = owner;
        this.name = "";
        this.genre = "";
        this.server = "";
        this.description = "";
        this.items = new ArrayList();
    }

    /**
     * The byte argument is ignored; it only opens a non-private route to the private constructor.
     */
    ChannelInfo(ChannelDirectory owner, byte marker) {
        this(owner);
    }
}
