package com.Prisavo.iHeartPlush;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Robolectric's speaker and microphone: the microphone hears given samples, then silence. */
final class Audio implements ShadowAudioRecord.AudioRecordSource {
	private final short[] samples;
	private volatile long served;

	private Audio(short[] samples) {
		this.samples = samples;
	}

	/** The file that ComAirWrapper plays. */
	static File played() {
		return new File(Environment.getExternalStorageDirectory(), "encpcm.wav");
	}

	/** Lets ShadowMediaPlayer play that file for one second. */
	static void speakerReady() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played().getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Waits for the AsyncTasks queued so far, then returns the played file's samples, or null. */
	static short[] awaitPlayed() throws Exception {
		FutureTask<Void> marker = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		marker.get(20, TimeUnit.SECONDS);
		if (!played().exists()) {
			return null;
		}
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(played().toPath())).order(ByteOrder.LITTLE_ENDIAN);
		short[] pcm = new short[(wav.limit() - 44) / 2];
		wav.position(44);
		wav.asShortBuffer().get(pcm);
		return pcm;
	}

	static Audio hear(short[] samples) {
		Audio microphone = new Audio(samples);
		ShadowAudioRecord.setSource(microphone);
		return microphone;
	}

	@Override
	public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
		for (int i = 0; i < size; i++) {
			data[offset + i] = served + i < samples.length ? samples[(int) served + i] : 0;
		}
		served += size;
		return size;
	}

	/** Waits until the recorder has decoded the samples and a second of silence after them. */
	void awaitHeard() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (served < samples.length + 44100L && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
	}
}
