// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package io.papermc.paper.datacomponent;

public interface DataComponentType {
    interface Valued<T> extends DataComponentType {}
}
