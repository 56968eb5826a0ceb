package ui;

import app.ui.HintProvider;

/**
 * A source of puzzles. The application keeps its sources in one list that the creator service
 * reads as hint providers.
 */
public abstract class GameSource extends HintProvider {
}
