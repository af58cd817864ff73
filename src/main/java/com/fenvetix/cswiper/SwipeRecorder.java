package com.fenvetix.cswiper;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.fenvetix.cswiper.CSwiperController.DecodeResult;

/**
 * Records the reader's reply to one encoded command tone and decodes it, reporting progress
 * through the handler. The capture counters are static, so only one instance may record at a time.
 */
final class SwipeRecorder implements Runnable {

	enum DecodeStatus {
		IDLE,
		FAIL_TO_START,
		ERROR,
		INTERRUPTED,
		TIMEOUT,
		NO_DEVICES_DETECTED,
		NO_FIRMWARE_VERSION_DETECTED,
		NO_BATTERY_VOLTAGE_DETECTED,
		NO_KSN_DETECTED,
		RECORDING_INFO,
		RECORDING_KSN,
		RECORDING_CARD,
		RECORDING_PIN,
		RECORDING_EPB,
		CARD_SWIPE_ENABLED,
		INVALID_WORKING_KEYS,
		WORKING_KEYS_RECEIVE_FAILED,
		CARD_SWIPE_DETECTED,
		EPB_DETECTED,
		DECODING_INFO,
		DECODING_KSN,
		DECODING_CARD,
		DECODING_PIN,
		DECODING_EPB,
		DECODE_FIRMWARE_VERSION_SUCCESS,
		DECODE_BATTERY_VOLTAGE_SUCCESS,
		DECODE_KSN_SUCCESS,
		DECODE_CARD_SUCCESS,
		DECODE_PIN_SUCCESS,
		DECODE_EPB_SUCCESS,
		DECODE_FIRMWARE_VERSION_FAIL,
		DECODE_BATTERY_VOLTAGE_FAIL,
		DECODE_KSN_FAIL,
		DECODE_CARD_FAIL,
		DECODE_PIN_FAIL,
		DECODE_EPB_FAIL
	}

	private Handler handler;
	private Context context;
	private CommandToneEncoder.CommandCode command;
	private int chunkLimit;
	private volatile boolean running;
	private boolean isInfoQuery;
	private boolean isKsnQuery;
	private boolean isSwipeQuery;
	private int originalVolume;
	private int targetVolume;
	private boolean soundEnabled;
	private boolean vibrationEnabled;
	private int workingKeyIndex = 0;
	private String[] workingKeyNames = null;
	private String[] workingKeyValues = null;

	private AudioManager audioManager;
	private AudioRecord audioRecord;


	private volatile DecodeStatus state;
	private String firmwareVersion = "";
	private String batteryVoltage = "";
	private String formatId = "";
	private String ksn = "";
	private String cardholderName = "";
	private int pinKeyLength    = 0;
	private int ksnLength       = 0;
	private int encryptedLength = 0;
	private String pan = "";
	private String expiry = "";
	private String serviceCode = "";
	private String discretionaryData = "";
	private String track2Data = "";
	private String epbFieldJ = "";
	private String epbFieldK = "";
	private String pinData = "";

	private CSwiperController.DecodeResult decodeResult;
	
	public SwipeRecorder (final Handler handler, 
			final Context context, 
			final CommandToneEncoder.CommandCode command, 
			final double recordingTimeout,
			final int targetVolume,
			final boolean soundEnabled,
			final boolean vibrationEnabled){
		this.handler        = handler;
		this.context        = context;
		this.command        = command;
		// Each read is BUFFER_SIZE samples, which is 20 ms, so there are 50 chunks per second. For
		// example, a 10 s timeout gives (10 + 2) * 50 = 600 chunks before a swipe times out.
		this.chunkLimit     = (int)((recordingTimeout + 2) * 50);
		this.running        = false;
		this.state          = DecodeStatus.IDLE;
		this.isInfoQuery    = this.command == CommandToneEncoder.CommandCode.GET_FIRMWARE_VERSION || this.command == CommandToneEncoder.CommandCode.GET_BATTERY_VOLTAGE;
		this.isKsnQuery     = this.command == CommandToneEncoder.CommandCode.GET_KSN || this.command == CommandToneEncoder.CommandCode.GET_KSN_BLOCKED || this.command == CommandToneEncoder.CommandCode.GET_KSN_BY_COMMAND;
		this.isSwipeQuery   = this.command == CommandToneEncoder.CommandCode.ENABLE_SWIPE || this.command == CommandToneEncoder.CommandCode.ENABLE_SWIPE_WITH_WK || this.command == CommandToneEncoder.CommandCode.ENABLE_SWIPE_WITH_PIN;

		this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		this.originalVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		this.targetVolume = targetVolume;
		
		this.soundEnabled	= soundEnabled;
		this.vibrationEnabled = vibrationEnabled;
	}

	public SwipeRecorder(final Handler handler,
			final Context context, 
			final CommandToneEncoder.CommandCode command, 
			final double recordingTimeout,
			final int targetVolume, 
			final boolean soundEnabled, 
			final boolean vibrationEnabled,
			final int index, 
			final String[] keyNames, 
			final String[] keyValues) {

		this(handler, context, command, recordingTimeout, targetVolume, soundEnabled, vibrationEnabled);
		this.workingKeyIndex = index;
		this.workingKeyNames = keyNames;
		this.workingKeyValues = keyValues;
	}

	/**
	 * The loop checks state after each decode, so setting INTERRUPTED here makes the run end with
	 * an interrupted report and not with a decode result.
	 */
	final void stop() {
		this.running = false;
		this.state = DecodeStatus.INTERRUPTED;
	}

	@Override
	public final void run() {
		recordAndDecode();
	}

	/**
	 * The steps run in order: set the volume, create the recorder, create the player, encode the
	 * command, start playback, then start recording. Any failed step ends the run with
	 * FAIL_TO_START.
	 */
	public final void recordAndDecode() {
		this.running = true;

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		if (this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != this.targetVolume) {
			this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.targetVolume, AudioManager.FLAG_VIBRATE);
		}

		boolean isRecordStart = false;
		
		if (audioRecord != null) {
			audioRecord.stop();
			audioRecord.release();
		}
		// The buffer is SAMPLING_RATE bytes, which is half a second of 16-bit mono audio. Each
		// read takes much less than this.
		this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 
				SAMPLING_RATE, 
				AudioFormat.CHANNEL_CONFIGURATION_MONO, 
				AudioFormat.ENCODING_PCM_16BIT, SAMPLING_RATE);

		if (this.audioRecord == null) {
			isRecordStart = false;
		} else if (this.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
			this.audioRecord.release();
			this.audioRecord = null;
			isRecordStart = false;
		} else {
			isRecordStart = true;
		}

		if (!isRecordStart) {
			finish(DecodeStatus.FAIL_TO_START, "Failed to start recording.");
			return;
		}

		if (this.audioTrack != null) {
			this.audioTrack.stop();
			this.audioTrack.release();
		}
		// The player and the recorder must both be ready before any tone is sent. Otherwise the
		// reply could arrive with nothing recording it.
		this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLING_RATE, AUDIO_CHANNEL_MODE, AUDIO_BIT_DEPTH, minBufferSize, AudioTrack.MODE_STREAM);
		this.audioTrack.setStereoVolume(1.0f, 1.0f);
		
		if (this.audioTrack == null) {
			isRecordStart = false;
		} else if (this.audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
			this.audioTrack.release();
			this.audioTrack = null;
			isRecordStart = false;
		} else {
			isRecordStart = true;
		}

		if (!isRecordStart) {
			finish(DecodeStatus.FAIL_TO_START, "Failed to start recording.");
			return;
		}
		
		// For the PIN flow, only the swipe command is sent now. The PIN entry tone is kept and
		// sent after a card decodes.
		if (this.command == CommandToneEncoder.CommandCode.ENABLE_SWIPE_WITH_PIN) {
			this.enableCommand = CommandToneEncoder.encodeCommand(CommandToneEncoder.CommandCode.ENABLE_SWIPE, this.soundEnabled, this.vibrationEnabled);
			this.pinCommand = CommandToneEncoder.encodeCommand(CommandToneEncoder.CommandCode.PIN_ENTRY, this.soundEnabled, this.vibrationEnabled);
		} else if (this.command == CommandToneEncoder.CommandCode.ENABLE_SWIPE_WITH_WK) {
			this.enableCommand = CommandToneEncoder.encodeEnableSwipeWithWk(this.command, this.vibrationEnabled, this.workingKeyIndex, this.workingKeyNames, this.workingKeyValues);
		} else {
			this.enableCommand = CommandToneEncoder.encodeCommand(this.command, this.soundEnabled, this.vibrationEnabled);
		}
		
		// A short pause before playback on this one device model.
		if (Build.MODEL.equalsIgnoreCase("LG-P970")) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (!startPlayback(this.enableCommand)) {
			finish(DecodeStatus.FAIL_TO_START, "Failed to start recording.");
			return;
		}
		
		// Recording starts just after playback begins, so the start of the reply is not missed.
		if (this.audioRecord == null) {
			isRecordStart = false;
		} else if (this.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
			isRecordStart = false;
		} else {
			this.audioRecord.startRecording();
			isRecordStart = true;
		}

		if (!isRecordStart) {
			finish(DecodeStatus.FAIL_TO_START, "Failed to start recording.");
			return;
		}
		
		recordDecodeLoop();
	}

	private byte[] enableCommand = null;
	private byte[] pinCommand = null;

	private static final int SAMPLING_RATE = 44100;
	private static final int AUDIO_CHANNEL_MODE = AudioFormat.CHANNEL_OUT_STEREO;
	private static final int AUDIO_BIT_DEPTH = AudioFormat.ENCODING_PCM_8BIT;
	private static final int MAX_CHUNK = 2;
	private static final int BUFFER_SIZE = (int) (0.02 * SAMPLING_RATE);
	private static final int HEAD_MARGIN = 4;
	private static final double PATTERN_STRENGTH_THRESHOLD = 300000.0;
	private static short[][] recordedChunks = null;
	private static int recordedCount = 0;
	private static int targetChunks = 0;
	private static int detectLimit = 0;
	private static int chunkCount = 0;
	private static int capturedChunks = 0;
	private static int chunksSinceCheck = 0;
	private static short[][] captureBuffer = null;
	private static int captureIndex = 0;
	private static boolean signalDetected = false;

	private AudioTrack audioTrack;
	private PlaybackTask playbackTask;
	private Thread playbackThread;

	/**
	 * Empties the pre-trigger history, which holds the quiet chunks heard just before a signal.
	 * Before the first decode loop there is no history to empty.
	 */
	private static void clearChunks() {
		if (recordedChunks == null) {
			return;
		}
		for (int i = 0; i < MAX_CHUNK; i++) {
			recordedChunks[i] = null;
		}
		recordedCount = 0;
	}

	/**
	 * Starts a new capture with the current targetChunks. Callers change targetChunks first,
	 * because it sets the buffer height.
	 */
	private void resetCapture() {
		clearChunks();
		capturedChunks = 0;
		captureBuffer = new short[MAX_CHUNK + targetChunks + 1][BUFFER_SIZE];
		captureIndex = 0;
		signalDetected = false;
	}

	/**
	 * Reads 20 ms chunks, high-pass filters them, and waits for the mean-square level to pass
	 * PATTERN_STRENGTH_THRESHOLD. It then captures targetChunks more chunks and decodes them.
	 * Quiet chunks before the signal are kept so its start is included.
	 */
	private void recordDecodeLoop() {
		int read = 0;
		short[] x = new short[BUFFER_SIZE];
		short[] packet = new short[BUFFER_SIZE];

		short[] xHist = new short[HEAD_MARGIN];
		double[] yHist = new double[HEAD_MARGIN];

		double[] y = new double[BUFFER_SIZE];
		// Filtering one all-zero block primes xHist and yHist. The first real block then has
		// defined history.
		System.arraycopy(x, 0, packet, 0, x.length);
		applyHighPassFilter(2, packet, xHist, y, yHist, BUFFER_SIZE);
		System.arraycopy(packet, packet.length - HEAD_MARGIN, xHist, 0, HEAD_MARGIN);
		System.arraycopy(y, y.length - HEAD_MARGIN, yHist, 0, HEAD_MARGIN);

		recordedChunks = new short[MAX_CHUNK][BUFFER_SIZE];
		recordedCount = 0;

		// Output is 8-bit stereo, so one frame is 2 bytes. For example, an 88200-byte command
		// lasts 1 s, which gives a KSN target of 56 chunks and a detect limit of 75.
		double duration = enableCommand.length / (double) (SAMPLING_RATE * 2);
		targetChunks = 0;
		detectLimit = 0;
		if (isInfoQuery) {
			targetChunks = 5;
			detectLimit = 50;
		} else if (isKsnQuery) {
			targetChunks = (int) (duration * 50.0) + 6;
			detectLimit = (int) (duration * 50.0) + 25;
		} else {
			targetChunks = 42;
			detectLimit = chunkLimit;
		}

		chunkCount = 0;
		capturedChunks = 0;
		chunksSinceCheck = 0;
		// The height MAX_CHUNK + targetChunks + 1 fits the kept history, the trigger chunk, and
		// targetChunks more chunks.
		captureBuffer = new short[MAX_CHUNK + targetChunks + 1][BUFFER_SIZE];
		captureIndex = 0;
		// Only the working-key command has to wait for a key acknowledgement. For every other
		// command the key counts as already received.
		boolean workingKeyReceived = this.command != CommandToneEncoder.CommandCode.ENABLE_SWIPE_WITH_WK;
		signalDetected = false;

		if (isInfoQuery) {
			notifyState(DecodeStatus.RECORDING_INFO, "");
		} else if (isKsnQuery) {
			notifyState(DecodeStatus.RECORDING_KSN, "");
		} else if (this.command == CommandToneEncoder.CommandCode.ENABLE_SWIPE || this.command == CommandToneEncoder.CommandCode.ENABLE_SWIPE_WITH_PIN) {
			notifyState(DecodeStatus.RECORDING_CARD, "");
		}

		while (running) {
			read = audioRecord.read(x, 0, BUFFER_SIZE);
			if (read < 0) {
				finish(DecodeStatus.ERROR, "Record failed.");
				return;
			}

			System.arraycopy(x, 0, packet, 0, x.length);
			chunkCount++;
			chunksSinceCheck++;

			// detectLimit applies only while no signal has been found. Once capture starts, it
			// runs to the target.
			if (chunkCount >= detectLimit && !signalDetected) {
				if (this.command == CommandToneEncoder.CommandCode.GET_FIRMWARE_VERSION) {
					finish(DecodeStatus.NO_FIRMWARE_VERSION_DETECTED, "");
					return;
				} else if (this.command == CommandToneEncoder.CommandCode.GET_BATTERY_VOLTAGE) {
					finish(DecodeStatus.NO_BATTERY_VOLTAGE_DETECTED, "");
					return;
				} else if (isKsnQuery) {
					finish(DecodeStatus.NO_KSN_DETECTED, "");
					return;
				} else if (isSwipeQuery) {
					finish(DecodeStatus.TIMEOUT, "");
					return;
				}
			}

			// The working-key command is resent every chunkLimitForRetry chunks while there is no
			// reply. It gives up at 100 chunks, which is 2 s. A resend happens only if the next
			// retry would still end before that limit.
			if (this.command == CommandToneEncoder.CommandCode.ENABLE_SWIPE_WITH_WK && !workingKeyReceived && !signalDetected) {
				int chunkLimitForRetry = (int) (duration * 50.0) + 17;
				if (chunkCount >= 100) {
					finish(DecodeStatus.WORKING_KEYS_RECEIVE_FAILED, "");
					return;
				} else if (chunksSinceCheck >= chunkLimitForRetry && chunkCount + chunkLimitForRetry < 100) {
					chunksSinceCheck = 0;
					resetCapture();
					if (!startPlayback(this.enableCommand)) {
						finish(DecodeStatus.FAIL_TO_START, "Failed to start recording.");
						return;
					}
				}
			}

			applyHighPassFilter(2, packet, xHist, y, yHist, read);
			// History is taken from the tail of the whole buffer, not just from the first read
			// samples.
			System.arraycopy(packet, packet.length - HEAD_MARGIN, xHist, 0, HEAD_MARGIN);
			System.arraycopy(y, y.length - HEAD_MARGIN, yHist, 0, HEAD_MARGIN);

			double strength = 0.0;
			// A read of 0 leaves strength at 0, so the level is never divided by zero.
			if (read != 0) {
				double squareSums = 0.0;
				for (double sample : y) {
					squareSums += (sample * sample);
				}
				strength = squareSums / read;
			}

			if (!signalDetected) {
				if (strength > PATTERN_STRENGTH_THRESHOLD) {
					signalDetected = true;
					capturedChunks++;
					// The kept history goes in front of the trigger chunk, so the capture holds up
					// to MAX_CHUNK chunks of lead-in.
					for (int i = 0; i < MAX_CHUNK; i++) {
						if (recordedChunks[i] != null) {
							System.arraycopy(recordedChunks[i], 0, captureBuffer[captureIndex++], 0, read);
							recordedCount--;
						}
					}
					System.arraycopy(packet, 0, captureBuffer[captureIndex++], 0, read);
				} else {
					// When the history is full, the oldest chunk is dropped so the newest
					// MAX_CHUNK chunks remain.
					if (recordedCount == MAX_CHUNK) {
						for (int i = 0; i <= MAX_CHUNK - 2; i++) {
							recordedChunks[i] = recordedChunks[i + 1];
							recordedChunks[i + 1] = null;
						}
						recordedCount = MAX_CHUNK - 1;
					}
					if (recordedChunks.length > 0) {
						short[] copy = new short[read];
						System.arraycopy(packet, 0, copy, 0, read);
						recordedChunks[recordedCount++] = copy;
					}
				}
			} else {
				System.arraycopy(packet, 0, captureBuffer[captureIndex++], 0, read);
				capturedChunks++;
				// capturedChunks counts the trigger chunk, so decoding starts after targetChunks
				// further chunks.
				if ((capturedChunks - 1) == targetChunks) {
					if (state == DecodeStatus.RECORDING_CARD) {
						notifyState(DecodeStatus.DECODING_CARD, "");
					}
					DecodeStatus result = decodeChunks(captureBuffer, captureIndex);
					
					
					if (state == DecodeStatus.INTERRUPTED) {
						finish(DecodeStatus.INTERRUPTED, "Interrupted.");
						return;
					} else if (result == DecodeStatus.DECODE_FIRMWARE_VERSION_SUCCESS || 
							result == DecodeStatus.DECODE_BATTERY_VOLTAGE_SUCCESS || 
							result == DecodeStatus.DECODE_KSN_SUCCESS) {
						finish(result, "");
						return;
					} else if (result == DecodeStatus.DECODE_CARD_SUCCESS) {
						if (this.command == CommandToneEncoder.CommandCode.ENABLE_SWIPE_WITH_PIN) {
							// After the card decodes, the PIN tone is sent and capture restarts
							// with a 6-chunk target. detectLimit is 3000 chunks, which is 60 s,
							// for key entry.
							chunkCount = 0;
							targetChunks = 6;
							detectLimit = 3000;
							resetCapture();
							notifyState(DecodeStatus.RECORDING_PIN, "1");
							if (!startPlayback(this.pinCommand)) {
								finish(DecodeStatus.FAIL_TO_START, "Failed to start recording.");
								return;
							}
						} else {
							finish(result, "DecodeResult: " + this.decodeResult.name());
							return;
						}
					} else if (result == DecodeStatus.DECODE_PIN_SUCCESS) {
						notifyState(DecodeStatus.DECODE_PIN_SUCCESS, this.pinData);
						// PIN reply "D" moves on to capturing the EPB, "E" ends the run as a
						// timeout, and any other value waits for the next key.
						if (this.pinData.equalsIgnoreCase("D")) {
							notifyState(DecodeStatus.RECORDING_EPB, "");
							chunkCount = 0;
							targetChunks = 50;
							detectLimit = 100;
							resetCapture();
						} else if (this.pinData.equalsIgnoreCase("E")) {
							finish(DecodeStatus.TIMEOUT, "");
							return;
						} else {
							notifyState(DecodeStatus.RECORDING_PIN, "0");
							resetCapture();
						}
					} else if (result == DecodeStatus.DECODE_EPB_SUCCESS) {
						finish(result, "");
						return;
					} else {
						finish(result, "DecodeResult: " + this.decodeResult.name());
						return;
					}
				} else if ((capturedChunks - 1) == HEAD_MARGIN + MAX_CHUNK) {
					if (this.isSwipeQuery) {
						if (strength > PATTERN_STRENGTH_THRESHOLD) {
							if (workingKeyReceived) {
								if (state == DecodeStatus.RECORDING_CARD) {
									notifyState(DecodeStatus.CARD_SWIPE_DETECTED, "");
								} else if (state == DecodeStatus.RECORDING_EPB) {
									notifyState(DecodeStatus.EPB_DETECTED, "");
								}
							} else if (this.command == CommandToneEncoder.CommandCode.ENABLE_SWIPE_WITH_WK) {
								DecodeStatus result = decodeChunks(captureBuffer, captureIndex);
								if (result == DecodeStatus.INVALID_WORKING_KEYS) {
									finish(DecodeStatus.INVALID_WORKING_KEYS, "");
									return;
								} else if (result == DecodeStatus.CARD_SWIPE_ENABLED) {
									workingKeyReceived = true;
									notifyState(DecodeStatus.RECORDING_CARD, "");
									chunkCount = 0;
									resetCapture();
									continue;
								}
								finish(DecodeStatus.WORKING_KEYS_RECEIVE_FAILED, "");
								return;
							}
						} else {
							DecodeStatus result = decodeChunks(captureBuffer, captureIndex);
							if (state == DecodeStatus.INTERRUPTED) {
								finish(DecodeStatus.INTERRUPTED, "Interrupted.");
								return;
							} else if (result == DecodeStatus.TIMEOUT) {
								finish(DecodeStatus.TIMEOUT, "Card swipe Timeout.");
								return;
							}
							if (this.decodeResult == DecodeResult.DECODE_SWIPE_FAIL) {
								finish(result, "");
								return;
							} else if (this.command == CommandToneEncoder.CommandCode.ENABLE_SWIPE_WITH_WK) {
								if (result == DecodeStatus.INVALID_WORKING_KEYS) {
									finish(DecodeStatus.INVALID_WORKING_KEYS, "");
									return;
								} else if (result == DecodeStatus.CARD_SWIPE_ENABLED) {
									workingKeyReceived = true;
									notifyState(DecodeStatus.RECORDING_CARD, "");
								}
								if (!workingKeyReceived) {
									finish(DecodeStatus.WORKING_KEYS_RECEIVE_FAILED, "");
									return;
								}
								notifyState(DecodeStatus.RECORDING_CARD, "");
								chunkCount = 0;
								resetCapture();
							}
						}
					}
				}
			}
		}

		if (state == DecodeStatus.INTERRUPTED) {
			finish(DecodeStatus.INTERRUPTED, "Interrupted.");
		}
	}

	/**
	 * Joins the first numberOfChunks rows into one sample stream, parses a response frame from it,
	 * and maps the result to a status for the current command. Fields read from the frame are
	 * stored on this instance.
	 */
	private DecodeStatus decodeChunks(final short[][] chunks, final int numberOfChunks) {
		int length = numberOfChunks * BUFFER_SIZE;
		int i = 0;
		short[] merged = new short[length];
		for (short[] chunk : chunks) {
			if (i < length) {
				System.arraycopy(chunk, 0, merged, i, chunk.length);
				i += chunk.length;
			}
		}

		char[] response = null;
		// A missing frame or a frame of one character or less counts as a failure. The failure
		// type depends on the command and on the current recording phase.
		if ((response = FrameParser.selectResponse(merged)) == null || response.length <= 1) {
			this.decodeResult = FrameParser.decodeResult(response);
			if (this.command == CommandToneEncoder.CommandCode.GET_FIRMWARE_VERSION) {
				return DecodeStatus.DECODE_FIRMWARE_VERSION_FAIL;
			} else if (this.command == CommandToneEncoder.CommandCode.GET_BATTERY_VOLTAGE) {
				return DecodeStatus.DECODE_BATTERY_VOLTAGE_FAIL;
			} else if (this.isKsnQuery) {
				return DecodeStatus.DECODE_KSN_FAIL;
			} else if (this.isSwipeQuery) {
				// During a swipe, a NAK frame is reported as a timeout, with decodeResult set to
				// success.
				if (FrameParser.isNakFrame(response)) {
					this.decodeResult = DecodeResult.DECODE_SUCCESS;
					return DecodeStatus.TIMEOUT;
				} else if (state == DecodeStatus.RECORDING_PIN) {
					return DecodeStatus.DECODE_PIN_FAIL;
				} else if (state == DecodeStatus.RECORDING_EPB) {
					return DecodeStatus.DECODE_EPB_FAIL;
				} else {
					return DecodeStatus.DECODE_CARD_FAIL;
				}
			}
		}

		this.decodeResult = DecodeResult.DECODE_SUCCESS;

		if (this.command == CommandToneEncoder.CommandCode.GET_FIRMWARE_VERSION) {
			String[] data = FrameParser.parseFields(response);
			if (data.length == 0) {
				this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
				return DecodeStatus.DECODE_FIRMWARE_VERSION_FAIL;
			}
			this.firmwareVersion = data[1] + "." + data[2] + "." + data[3];
			return DecodeStatus.DECODE_FIRMWARE_VERSION_SUCCESS;
		} else if (this.command == CommandToneEncoder.CommandCode.GET_BATTERY_VOLTAGE) {
			double data = FrameParser.parseVoltage(response);
			if (data == -1.0) {
				this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
				return DecodeStatus.DECODE_BATTERY_VOLTAGE_FAIL;
			}
			this.batteryVoltage = Double.toString(data);
			return DecodeStatus.DECODE_BATTERY_VOLTAGE_SUCCESS;
		} else if (this.isKsnQuery) {
			this.ksn = FrameParser.getKsn(response);
			if (this.ksn == "") {
				this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
				return DecodeStatus.DECODE_KSN_FAIL;
			}
			return DecodeStatus.DECODE_KSN_SUCCESS;
		} else if (FrameParser.isSwipeEnable(response)) {
			// A third byte of 0x01 means the working keys were accepted. Any other value means
			// they were rejected.
			if (FrameParser.getThirdByte(response) == 0x01) {
				return DecodeStatus.CARD_SWIPE_ENABLED;
			} else {
				return DecodeStatus.INVALID_WORKING_KEYS;
			}
		}  else if (FrameParser.isPinFrame(response)) {
			this.pinData = FrameParser.toHexByteAt2(response);
			if (this.pinData == "") {
				this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
				return DecodeStatus.DECODE_PIN_FAIL;
			} else {
				// The first character of the hex text is dropped, leaving the PIN reply code that
				// the loop checks.
				this.pinData = this.pinData.substring(1);
				return DecodeStatus.DECODE_PIN_SUCCESS;
			}
		}  else if (FrameParser.isEpbFrame(response)) {
			this.epbFieldJ = FrameParser.getEpbPart1(response);
			this.epbFieldK = FrameParser.getEpbPart2(response);
			if (this.epbFieldJ == "" || this.epbFieldK == "") {
				this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
				return DecodeStatus.DECODE_EPB_FAIL;
			} else {
				return DecodeStatus.DECODE_EPB_SUCCESS;
			}
		} else {

			this.formatId = FrameParser.toHexByte(response);
			this.ksn = FrameParser.getKsn(response);
			this.cardholderName = FrameParser.getPayloadHex(response);
			this.pinKeyLength = FrameParser.getCounter(response);
			this.ksnLength = FrameParser.getLengthA(response);
			this.encryptedLength = FrameParser.getLengthB(response);
			this.pan = FrameParser.getSerialField(response);
			this.track2Data = FrameParser.getFormat43Field(response);
			this.expiry = FrameParser.getMaskedPan(response);
			this.serviceCode = FrameParser.getShortDigits(response);
			this.discretionaryData = FrameParser.getTrack2Data(response);
		}

		// The fields required for a valid card frame depend on its format id
		boolean valid = false;
		// Each card format id needs its own set of non-empty fields. A format id not listed here
		// is never valid.
		if (this.formatId != "") {
			char formatId = response[0];
			if (formatId == FrameParser.FrameType.FORMAT_ID_36.getCode() || formatId == FrameParser.FrameType.FORMAT_ID_38.getCode() ||
					formatId == FrameParser.FrameType.FORMAT_ID_42.getCode()) {
				if (this.ksn != "" && this.cardholderName != "" && this.expiry != "" && this.serviceCode != "" && this.discretionaryData != "") {
					valid = true;
				}
			} else if (formatId == FrameParser.FrameType.FORMAT_ID_34.getCode() || formatId == FrameParser.FrameType.FORMAT_ID_40.getCode()) {
				if (this.ksn != "" && this.cardholderName != "" && this.expiry != "" && this.serviceCode != "") {
					valid = true;
				}
			} else if (formatId == FrameParser.FrameType.FORMAT_ID_39.getCode() || formatId == FrameParser.FrameType.FORMAT_ID_41.getCode()) {
				if (this.ksn != "" && this.pan != "" && this.expiry != "" && this.serviceCode != "") {
					valid = true;
				}
			} else if (formatId == FrameParser.FrameType.FORMAT_ID_43.getCode()) {
				if (this.ksn != "" && this.expiry != "" && this.serviceCode != "" && this.track2Data != "") {
					valid = true;
				}
			}
		}

		if (!valid) {
			this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
			return DecodeStatus.DECODE_CARD_FAIL;
		}
		return DecodeStatus.DECODE_CARD_SUCCESS;
	}

	/**
	 * Resources are released and the volume is restored before listeners are told the result.
	 * clearChunks runs last because the loop no longer reads the history.
	 */
	private void finish(final DecodeStatus status, final String text) {
		this.running = false;

		if (this.audioRecord != null) {
			if (this.audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED)
				this.audioRecord.stop();
			this.audioRecord.release();
			this.audioRecord = null;
		}

		stopPlayback();

		if (this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != originalVolume) {
			this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_VIBRATE);
		}

		clearChunks();

		notifyState(status, text);
	}

	private void notifyState(final DecodeStatus state, final String text) {
		this.state = state;
		// what 2: decode state update; arg1 = state ordinal, arg2 = command ordinal
		Message message = this.handler.obtainMessage(2, this.state.ordinal(), this.command.ordinal(), text);
		this.handler.sendMessage(message);
	}

	private static int minBufferSize = AudioTrack.getMinBufferSize(SAMPLING_RATE, AUDIO_CHANNEL_MODE, AUDIO_BIT_DEPTH);

	/**
	 * Any earlier playback is stopped and joined first, because every task writes to the same
	 * AudioTrack. Returns false if the player is missing or not initialized.
	 */
	private boolean startPlayback(byte[] audioData) {
		if (this.audioTrack == null) {
			return false;
		}

		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			return false;
		}

		if (playbackThread != null) {
			if (playbackTask != null) {
				playbackTask.stop();
			}
			try {
				playbackThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			playbackTask = null;
			playbackThread = null;
		}

		if (playbackThread == null) {
			playbackTask = new PlaybackTask(audioData);
			playbackThread = new Thread(playbackTask);
			playbackThread.start();
		}
		return true;
	}

	/**
	 * Plays one command tone on the shared AudioTrack.
	 */
	private final class PlaybackTask implements Runnable {
		private byte[] audioData;
		private boolean running;
	
		public PlaybackTask(byte[] audioData) {
			this.running = false;
			this.audioData = audioData;
		}
	
		public final void stop() {
			this.running = false;
		}
		
		@Override
		public final void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
	
			int length = audioData.length;
			this.running = true;
			audioTrack.play();
	
			// Writes run in minBufferSize slices, and the last slice is shorter. For example,
			// 10000 bytes with a 4096 minimum gives writes of 4096, 4096 and 1808 bytes. stop()
			// takes effect between writes.
			for (int i = 0; i < length; i += SwipeRecorder.minBufferSize) {
				int copiableSize = SwipeRecorder.minBufferSize;
				if ((i + SwipeRecorder.minBufferSize) >= length) {
					copiableSize = (length - i);
				}

				audioTrack.write(audioData, i, copiableSize);
				if (!this.running) {
					break;
				}
			}
			
			audioTrack.stop();
			audioTrack.flush();
		}
	}

	/**
	 * The playback thread is joined before the track is released, so the track is never released
	 * while a write is still running.
	 */
	private void stopPlayback() {
		if (playbackTask != null) {
			playbackTask.stop();
		}
	
		if (playbackThread != null) {
			try {
				playbackThread.join();
			} catch (InterruptedException e) {}
			playbackTask = null;
			playbackThread = null;
		}
	
		if (audioTrack != null) {
			if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
				audioTrack.stop();
			}
			audioTrack.release();
			audioTrack = null;
		}
	}

	// Fourth-order IIR filter; xHist and yHist hold the last input and output samples of the previous block.
	private static void applyHighPassFilter(final int direction, final short[] x, final short[] xHist, final double[] y, final double[] yHist, final int length) {
		int xLength = xHist.length;
		int yLength = yHist.length;
		short x0;
		short x1;
		short x2;
		double y0;
		double y1;
		double y2;
		double y3;
		// Indexes before 0 are read from the tail of the history arrays, which therefore need at
		// least 4 entries.
		for (int i = 0; i < length; i++) {
			if (i - 2 < 0) {
				x0 = xHist[xLength + i - 2];
			} else {
				x0 = x[i - 2];
			}

			if (i - 4 < 0) {
				x1 = xHist[xLength + i - 4];
			} else {
				x1 = x[i - 4];
			}

			x2 = x[i];

			if (i - 1 < 0) {
				y0 = yHist[yLength + i - 1];
			} else {
				y0 = y[i - 1];
			}

			if (i - 2 < 0) {
				y1 = yHist[yLength + i - 2];
			} else {
				y1 = y[i - 2];
			}

			if (i - 3 < 0) {
				y2 = yHist[yLength + i - 3];
			} else {
				y2 = y[i - 3];
			}

			if (i - 4 < 0) {
				y3 = yHist[yLength + i - 4];
			} else {
				y3 = y[i - 4];
			}

			y[i] = x2 * 5.02414229943037E-5 - x0 * 1.00482845988607E-4 + x1 * 5.02414229943037E-5
					- (y0 * -3.81946184925032 + y1 * 5.62701536633424 - y2 * 3.7811746503032 + y3 * 0.980052508206337);
		}

	}

	final String getFormatId() {
		return this.formatId;
	}

	final String getKsn() {
		return this.ksn;
	}

	final String getCardholderName() {
		return this.cardholderName;
	}

	final int getPinKeyLength() {
		return this.pinKeyLength;
	}

	final int getKsnLength() {
		return this.ksnLength;
	}

	final int getEncryptedLength() {
		return this.encryptedLength;
	}

	final String getPan() {
		return this.pan;
	}

	final String getExpiry() {
		return this.expiry;
	}

	final String getServiceCode() {
		return this.serviceCode;
	}

	final String getDiscretionaryData() {
		return this.discretionaryData;
	}

	final DecodeResult getDecodeResult() {
		return this.decodeResult;
	}

	final String getFirmwareVersion() {
		return this.firmwareVersion;
	}

	final String getBatteryVoltage() {
		return this.batteryVoltage;
	}
}
