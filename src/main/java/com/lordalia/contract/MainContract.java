package com.lordalia.contract;

/**
 * What the presenter asks of the stream screen.
 */
public interface MainContract {
    interface View {
        /** Little game time is left. */
        void timeHint();

        /** The game time is over. */
        void timeoutEnd();

        /** Shows the game time left, in minutes. */
        void showUsableTime(int usableTime);
    }
}
