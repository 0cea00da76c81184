/*
 * Lists the game modes of an event in a fixed order and derives from each one an analytics label
 * and the games that must be played before it.
 */
package com.nortedor.model.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Declaration order matters: EventQuestionData treats any ordinal at or below PRACTICE's as
 * practice, so PRACTICE must remain first.
 */
public enum GameType {

    PRACTICE,
    GAME_1,
    GAME_2,
    GAME_3,
    HAPPY_HOUR_1,
    BONUS_1,
    BONUS_2,
    HAPPY_HOUR_2;

    /**
     * Drops underscores and lowercases, e.g. HAPPY_HOUR_1 gives happyhour1.
     */
    public String getAnalyticsName() {
        return this.toString().replace("_", "").toLowerCase();
    }

    /**
     * Builds a new list on each call; PRACTICE, GAME_1 and both happy hours need nothing, each
     * later game requires every earlier main game, and BONUS_2 also requires BONUS_1.
     */
    public List<GameType> getRequiredGames() {
        List<GameType> requiredGames = new ArrayList<>();

        switch (this) {
            case PRACTICE:
            case GAME_1:
            default:
                break;

            case GAME_2:
                requiredGames.add(GAME_1);
                break;

            case GAME_3:
                requiredGames.add(GAME_1);
                requiredGames.add(GAME_2);
                break;

            case BONUS_1:
                requiredGames.add(GAME_1);
                requiredGames.add(GAME_2);
                requiredGames.add(GAME_3);
                break;

            case BONUS_2:
                requiredGames.add(GAME_1);
                requiredGames.add(GAME_2);
                requiredGames.add(GAME_3);
                requiredGames.add(BONUS_1);
                break;
        }

        return requiredGames;
    }

}
