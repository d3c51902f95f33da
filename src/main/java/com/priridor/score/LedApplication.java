/*
 * Declares the LedListener interface and a playRamProgram method whose body is empty.
 */
package com.priridor.score;

public class LedApplication {
    private LedListener listener;

    public interface LedListener {
    }

    public void playRamProgram(LedListener listener) {

    }
}
