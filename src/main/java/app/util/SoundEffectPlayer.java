/*
 * Plays short alert sounds through a SoundPool: the constructor loads five raw clips and keeps
 * their sample IDs under keys 0 to 4, and playSound plays a sample ID at a volume matching the
 * current music-stream level. getInstance keeps whatever context the first call passed.
 */
package app.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.android.dk.simple.R;

import java.util.HashMap;

public class SoundEffectPlayer {
	public SoundPool soundPool;
	private int loadingPriority = 1;
	AudioManager audioManager;
	// 定义streamID，以方便之后的使用
	private int streamId;
	// 定义当前流的音量
	private float maxVolume = 10f;
	private HashMap<Integer, Integer> soundIds;
	private Context context;
	private static SoundEffectPlayer instance;

	public SoundEffectPlayer(Context appContext) {
		context = appContext;
		appContext.getSystemService(Context.AUDIO_SERVICE);

		// Up to 30 streams can play at once on the music stream.
		soundPool = new SoundPool(30, AudioManager.STREAM_MUSIC, 0);

		audioManager = (AudioManager) appContext
				.getSystemService(Context.AUDIO_SERVICE);

		soundIds = new HashMap<>();
		// load is asynchronous, so a sample played before its loading finishes stays silent.
		soundIds.put(
				0,
				soundPool.load(context, R.raw.ring_behind_you,
						loadingPriority));
		soundIds.put(
				1,
				soundPool.load(context, R.raw.warning,
						loadingPriority));
		soundIds.put(
				2,
				soundPool.load(context, R.raw.danger_car,
						loadingPriority));
		soundIds.put(
				3,
				soundPool.load(context, R.raw.danger_bus,
						loadingPriority));
		soundIds.put(
				4,
				soundPool.load(context, R.raw.danger_motor,
						loadingPriority));
	}

	public static SoundEffectPlayer getInstance(Context context) {
		if (instance == null) {
			synchronized (SoundEffectPlayer.class) {
				if (instance == null) {
					instance = new SoundEffectPlayer(context);
				}
			}
		}
		return instance;
	}

	public void resetAudioRoute() {
		try {
			// Only when the speakerphone is on does it unmute the microphone and switch the
			// speakerphone off.
			if (audioManager != null && audioManager.isSpeakerphoneOn()) {
				audioManager.setMicrophoneMute(false);
				audioManager.setSpeakerphoneOn(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getFirstSoundId() {
		// Returns the SoundPool sample ID stored under key 0, which is what playSound expects, not
		// the key itself.
		return soundIds.get(0);
	}

	public int getSecondSoundId() {
		return soundIds.get(1);
	}

	public void playSound(final int soundId) {
		// Each call starts a new thread that rewrites maxVolume and streamId; the volume is
		// current/max, so 5 of 15 gives about 0.33, played at priority 1 with no loop at normal
		// rate.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 获取当前的音量
				maxVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				// 获取最大音量
				float maxVolumeMod = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// 计算得到播放音量下的播放音量比率
				float volumeRatio = maxVolume / maxVolumeMod;
				// 调用SoundPool的play方法来播放声音文件
				streamId = soundPool
						.play(soundId, volumeRatio, volumeRatio, 1, 0, 1);
			}
		}).start();
	}
}
