/*
 * Restarts MIDI through GameResources.replayMidi when a player reports DEVICE_AVAILABLE, but not
 * while the game view is paused.
 */
package unnamed;

import game.GameView;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * 音乐播放的监听器
 */
public final class PlayerSoundListener implements PlayerListener {
	public final void playerUpdate(Player player, String event, Object eventData) {
		/** 设备重新可用且未暂停时，重新播放音乐 */
		if (event == PlayerListener.DEVICE_AVAILABLE) {
			if (GameView.instance.paused == false) {
				GameResources.replayMidi();
			}
		}
	}
}
