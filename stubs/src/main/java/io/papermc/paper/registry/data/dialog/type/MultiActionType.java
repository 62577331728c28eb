// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.List;

public record MultiActionType(List<ActionButton> actions, ActionButton exitAction, int columns) implements DialogType {}
