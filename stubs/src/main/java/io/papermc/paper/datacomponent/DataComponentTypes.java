// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package io.papermc.paper.datacomponent;

public final class DataComponentTypes {
    public static final DataComponentType.Valued<Integer> MAX_STACK_SIZE = new DataComponentType.Valued<>() {};

    private DataComponentTypes() {}
}
