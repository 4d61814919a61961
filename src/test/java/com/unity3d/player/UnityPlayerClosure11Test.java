/*
 * Checks that UnityPlayerClosure11 given false passes its text into the player's inputString and
 * leaves softInputClosed false, while given true it clears inputString and marks the soft keyboard
 * closed, ignoring the text.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnityPlayerClosure11Test {

    @Test
    public void handsTextToPlayerClearsItAndReportsKeyboardClosed() {
        UnityPlayer player = new UnityPlayer();
        new UnityPlayerClosure11(player, false, "hello", 0).run();
        assertEquals("hello", player.inputString);
        assertFalse(player.softInputClosed);

        new UnityPlayerClosure11(player, true, "ignored", 1).run();
        assertNull(player.inputString);
        assertTrue(player.softInputClosed);
    }
}
