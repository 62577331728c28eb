// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package io.papermc.paper.connection;

public interface PlayerCommonConnection {}
