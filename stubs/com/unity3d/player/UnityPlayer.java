package com.unity3d.player;

/**
 * Stand-in for the Unity engine's player (not the engine): only what UnityPlayerClosure11 calls.
 * It keeps the input it was handed and whether the soft keyboard was reported closed.
 */
public class UnityPlayer {
    String inputString;
    boolean softInputClosed;

    abstract class d implements Runnable {
        public abstract void a();

        @Override
        public final void run() {
            a();
        }
    }

    static void access$4700(UnityPlayer player) {
        player.inputString = null;
    }

    void nativeSetInputString(String text) {
        inputString = text;
    }

    void nativeSoftInputClosed() {
        softInputClosed = true;
    }
}
