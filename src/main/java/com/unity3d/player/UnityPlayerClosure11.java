/*
 * Applies a queued input update to the player: a player call when clear is set, otherwise the
 * native input string is updated, then native code is told of closure when state is 1.
 */
package com.unity3d.player;

final class UnityPlayerClosure11 extends UnityPlayer.d
{
  final UnityPlayer player;
  final boolean clear;
  final String text;
  final int state;

  UnityPlayerClosure11(UnityPlayer player, boolean clear, String text, int state)
  {
    player.super();
    this.player = player;
    this.clear = clear;
    this.text = text;
    this.state = state;
  }

  @Override
  public final void a()
  {
    // Clear takes priority, so text is ignored whenever it is set.
    if (this.clear)
      UnityPlayer.access$4700(player);
    else if (this.text != null)
      player.nativeSetInputString(this.text);

    // Checked separately, so closure is reported after any string update.
    if (this.state == 1)
      player.nativeSoftInputClosed();
  }
}
