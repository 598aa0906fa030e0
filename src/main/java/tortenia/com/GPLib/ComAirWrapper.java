package tortenia.com.GPLib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

public class ComAirWrapper {
	//Error code definition of ComAir library.
	public enum eComAirErrCode {
		COMAIR_NOERR,
		COMAIR_AUDIOUINTFAILED,
		COMAIR_ENABLEIORECFAILED,
		COMAIR_SETFORMATFAILED,
		COMAIR_SETRECCALLBACKFAILED,
		COMAIR_ALLOCBUFFAILED,
		COMAIR_AUDIONOTINIT,
		COMAIR_UNSUPPORTMODE,
		COMAIR_UNSUPPORTTHRESHOLD,
		COMAIR_SETREGCODEFAILED,
		COMAIR_PLAYCOMAIRSOUNDFAILED,
		COMAIR_PROPERTYNOTFOUND,
		COMAIR_PROPERTYOPERATIONFAILED,
		
	}
	
	public enum eAudioEncodeMode {
		/**
		 * Values are the ones the native SetComAirEncodeMode expects (0x18 and 0x30).
		 */
		eEncodeMode_1Sec(24),
		eEncodeMode_05Sec(48);
		
		private final int val;
		private eAudioEncodeMode(int val) {
			this.val = val;
		}

		public int getVal () {
			return val;
		}
	}
	
	public enum eAudioDecodeMode {
		eDecodeMode_1Sec(1),
		eDecodeMode_05Sec(2);
		
		private final int val;
		private eAudioDecodeMode(int val) {
			this.val = val;
		}

		public int getVal () {
			return val;
		}
	}
	
	public enum eComAirPropertyTarget {
		eComAirPropertyTarget_Both,
		eComAirPropertyTarget_Encode,
		eComAirPropertyTarget_Decode,
	};

	public enum eComAirProperty {
		eComAirProperty_RegCode,
		eComAirProperty_CentralFreq,
		eComAirProperty_iDfValue,
		eComAirProperty_Threshold,
		eComAirProperty_VolumeCtrl,
		eComAirProperty_WaveFormType,
	};
	
	/**
	 * Define ComAir command structure.
	 */
	public class ComAirCommand {
		// Read by the native GenerateComAirCmdList under these names.
		private final int iCmd;
		private final float fDelay;

		/**
		 * @param iCmd ComAir command value.
		 * @param fDelay ComAir command delay.
		 */
		public ComAirCommand(int iCmd, float fDelay) {
			this.iCmd = iCmd;
			this.fDelay = fDelay;
		}
	}
	
	private TextView tv_LogMsg;
	private ScrollView sv_LogMsg;
	RecordTask recorder;
	private PlayAudio player;

	/**
	 * Holds the last decoded command, -1 until one arrives.
	 */
	public int command = -1;

	/** 
	 * Load native library.
	 */
	static {
		// The load error is caught so the class still loads; any native method then throws
		// UnsatisfiedLinkError when called.
		try {
			Log.i( "JNI", "Trying to load .so ..." ) ;
			System.loadLibrary("GPLibComAir");
		} catch ( UnsatisfiedLinkError Ule ) {
			Log.e( "JNI", "Cannot load .so ..." ) ;
			Ule.printStackTrace();
		}
	}

	/** 
	 * Start ComAir decode process and LOG ComAir received message.
	 *
	 * @param tv Output TextView object.
	 * @param sv ScrollView object for TextView.
	 *
	 * @return ComAir error code.
	 */
	public int StartComAirDecodeProcess(TextView tv, ScrollView sv) {
		// The native audio is set up and decoding started before recording, so microphone data is
		// never passed to an idle decoder. The log views are kept only on success.
		InitComAirAudio();
		int iResult = StartComAirDecode();
		
		// Native results are compared by ordinal, so the order of eComAirErrCode must match the
		// codes the library returns; COMAIR_NOERR must stay first (0).
		if (eComAirErrCode.COMAIR_NOERR.ordinal() == iResult) {
			tv_LogMsg = tv;
			sv_LogMsg = sv;
			recorder = new RecordTask();
			// The read loop runs until decoding stops, so it gets a pool thread and leaves the
			// serial executor free for commands to play.
			recorder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		return iResult;
	}
	
	/** 
	 * Start ComAir decode process.
	 *
	 * @return ComAir error code.
	 */
	public int StartComAirDecodeProcess() {
		InitComAirAudio();
		int iResult = StartComAirDecode();
		
		if (eComAirErrCode.COMAIR_NOERR.ordinal() == iResult) {
			recorder = new RecordTask();
			recorder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		return iResult;
	}

	/** 
	 * Stop ComAir decode process.
	 *
	 * @return ComAir error code.
	 */
	public int StopComAirDecodeProcess() {
		int iResult = StopComAirDecode();
		
		// Recording stops and audio is released only after the native decoder has stopped; on
		// failure, recording continues.
		if (eComAirErrCode.COMAIR_NOERR.ordinal() == iResult) {
			recorder.setRecording(false);
			UninitComAirAudio();
		}
		
		return iResult;
		
	}
	
	/** 
	 * Get ComAir command playing status.
	 *
	 * @return TRUE: Command still playing. FALSE: Command not playing.
	 */
	public boolean IsComAirCmdPlaying() {
		// Before any command has been played, nothing is playing.
		if(null == player)
		{
			return false;
		} else {
			return player.IsComAirCmdPlaying();
		}
	}
	
	/**
	 * Play ComAir command.
	 *
	 * @param iCmd: ComAir command.
	 * @param fVolume: volume.
	 */
	public void PlayComAirCmd(int iCmd, float fVolume) {
		byte[] byaryPCM = GenerateComAirCommand(iCmd);
		// The generator signals failure with a one-byte array holding the error code, so any real
		// PCM output is longer than one byte.
		if(byaryPCM.length == 1) {
			//error
			Log.d("Encode Error", " err =" + byaryPCM[0]);
		} else {
			player = new PlayAudio(byaryPCM, fVolume);
			player.execute();
		}		
	}
	
	/**
	 * Play ComAir command list.
	 *
	 * @param iCmdCount: Size of input ComAir command array.
	 * @param cmdList: ComAir command array.
	 * @param fVolume: volume.
	 */
	public void PlayComAirCmdList(int iCmdCount, ComAirCommand[] cmdList, float fVolume) {
		byte[] byaryPCM = GenerateComAirCmdList(iCmdCount, cmdList);
		if(byaryPCM.length == 1) {
			//error
			Log.d("Encode Error", " err =" + byaryPCM[0]);
		} else {
			player = new PlayAudio(byaryPCM, fVolume);
			player.execute();
		}
	}
	
	/**
	 * Set ComAir encode mode.
	 *
	 * @param iMode: encode mode. (see eAudioEncodeMode: 0x18, 0x30).
	 *
	 * @return encode mode.
	 */
	public native int SetComAirEncodeMode(int iMode);
	
	/**
	 * Get ComAir encode mode.
	 *
	 * @return encode mode. (see eAudioEncodeMode: 0x18, 0x30).
	 */
	public native int GetComAirEncodeMode();
	
	/**
	 * Set ComAir decode mode.
	 *
	 * @param iMode: decode mode. (see eAudioDecodeMode: 1, 2).
	 *
	 * @return decode mode.
	 */
	public native int SetComAirDecodeMode(int iMode);
	
	/**
	 * Get ComAir decode mode.
	 *
	 * @return decode mode.
	 */
	public native int GetComAirDecodeMode();
	
	/**
	 * Set ComAir property value.
	 *
	 * @param iTarget: property target. (see eComAirPropertyTarget)
	 *
	 * @param iProperty: property type. (see eComAirProperty)
	 *
	 * @param value: value.
	 *
	 * @return ComAir error code.
	 */
	public native int SetComAirProperty(int iTarget, int iProperty, Object value);
	
	/**
	 * Get ComAir property value.
	 *
	 * @param iTarget: property target. (see eComAirPropertyTarget)
	 *
	 * @param iProperty: property type. (see eComAirProperty)
	 *
	 * @return int value.
	 */
	public native int GetComAirProperty(int iTarget, int iProperty);

	// Private native methods.
	private static native byte[] GenerateComAirCommand(int cmd);
	private static native byte[] GenerateComAirCmdList(int cmdCount, ComAirCommand[] cmdList);
    private static native int InitComAirAudio();
    private static native int UninitComAirAudio();
	private static native int StartComAirDecode();
	private static native int StopComAirDecode();
    private static native int Decode(short[] pcm);

    private class PlayAudio extends AsyncTask<Void, Integer, Void> {
		private float fVolumeValue = 1.0f;
    	private byte[] byaryPCM;
    	private MediaPlayer mp;
    	private File outputFile;
    	
    	public PlayAudio(byte[] byary, float f) {
    		// The PCM is copied so the caller may reuse its array while playback is pending.
    		byaryPCM = new byte[byary.length];
    		System.arraycopy(byary, 0, byaryPCM, 0, byary.length);

			fVolumeValue = f;
    	}

		/**
		 * False until doInBackground has created and started the player.
		 */
		public boolean IsComAirCmdPlaying() {
			return  (null != mp && mp.isPlaying());
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				if(byaryPCM.length != 1) {
		        	if(mp != null) {
		        		stopMediaPlayer();
		        	}
					
		        	//Create file
					outputFile = new File(Environment.getExternalStorageDirectory().getPath() + "/encpcm.wav");
					if (outputFile.exists())
						outputFile.delete();
					
					//Write generated audio data into file.
					FileOutputStream fOut = new FileOutputStream(outputFile);
					fOut.write(byaryPCM);
					fOut.close();
					 
					// MediaPlayer plays from a path, so the PCM is first written to a temporary
					// file on external storage, which replaces any earlier file of the same name.
					mp = new MediaPlayer();
					 
					mp.setDataSource(outputFile.getAbsolutePath());
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mp.setVolume(fVolumeValue, fVolumeValue);
					mp.prepare();
					mp.start();
					
					// The temporary file is removed and the player released once playback finishes.
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer arg0) {
							outputFile.delete();
							stopMediaPlayer();
						}
					});
				}
	        } catch (Exception e) {
	            e.printStackTrace();
	        }

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {			
		}

		@Override
		protected void onPreExecute() {		
		}	
		
		private void stopMediaPlayer() {
			if(mp != null)
			{
				if(mp.isPlaying())
				    mp.stop();

				mp.release();
				mp = null;
			}
		}
    }
    
	class RecordTask extends AsyncTask<Void, Integer, Void> {
		// Audio recorder.
		private AudioRecord audioRecord = null;

		// Recorder properties.
		private int sampleRateInHz = 44100;
		private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
		private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

		// Recorder status.
		private volatile boolean isRecording = false;

		// Record buffer.
		private short[] buffer;

		// Buffer size of each reading.
		private int bufferSize;

		// Number of samples actually read.
		private int bufferRead;

		@Override
		protected void onPreExecute() {
			// Get buffer size.
			bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
			buffer = new short[bufferSize];

			// Allocate audio recorder.
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfig, audioFormat, bufferSize * 10);

			if (null != audioRecord) {
				Log.i("AudioRecorder:onPreExecute()", "audiorecord object created");
			} else {
				Log.i("AudioRecorder:onPreExecute()", "audiorecord NOT created");
			}
			
			// Set before doInBackground starts, otherwise its read loop would exit at once.
			isRecording = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try
            {
            	// Start recording.
				audioRecord.startRecording();
				// The loop runs until setRecording(false) clears the flag.
				while (isRecording) {
					// Read sound from microphone.
					bufferRead = audioRecord.read(buffer, 0, bufferSize);

					// If sound exist, decode it.
					if (bufferRead > 0) {
						// Re-size buffer.
						short[] tmp = new short[bufferRead];
						// The samples are copied into an exact-length array so Decode sees only
						// the samples read on this pass, never stale data from an earlier, longer
						// read.
						System.arraycopy(buffer, 0, tmp, 0, bufferRead);

						// Call ComAir decode.
						int get_comand = Decode(tmp);
						// Decode returns -1 while no command is recognised; any other value is
						// shown in the log view and kept in command.
						if (get_comand != -1) {
							publishProgress(get_comand);
							Log.d("Unity", "get_comand = " + get_comand);
							command = get_comand;
						}
					}
				}
            }
        	catch(Exception e)
            {
                e.printStackTrace();
            }
            
			return null;
		}

		public void setRecording(boolean isRecording) {
			this.isRecording = isRecording;
			if (!this.isRecording && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				audioRecord.stop();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// ComAir log message.
			String LogMessage = String.format("Get Command: %d\n", values[0]);

			// Write log message to TextView.
			if (null != tv_LogMsg) {
				tv_LogMsg.append(LogMessage);
			}
			
			// Scroll to bottom.
			if (null != sv_LogMsg) {
				// The scroll is posted so it runs after the appended text has been laid out.
				sv_LogMsg.post(new Runnable() {
					@Override
					public void run() {
						sv_LogMsg.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
		}

		@Override
		protected void onPostExecute(Void v) {
			// Runs after the read loop has ended, so the recorder is no longer being read.
			audioRecord.release();
		}
	}
}
