package unique.packagename.features.attachment;

import android.content.Context;
import android.media.MediaRecorder;

import com.jalvatra.util.Log;

import java.io.IOException;

/**
 * Records from the microphone into one file.
 */
public class Recorder {

	private final String mPath;
	private MediaRecorder mRecorder;

	public Recorder(String path) {
		mPath = path;
	}

	/**
	 * Starts recording AAC into the file, in outputFormat (a MediaRecorder.OutputFormat).
	 * extension is the one the file's name already ends with, and context is not needed
	 * by the MediaRecorder of this version. A recorder that cannot start is logged and released.
	 */
	public void startRecording(int outputFormat, String extension, Context context) {
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(outputFormat);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mRecorder.setOutputFile(mPath);
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException e) {
			Log.e("Recorder: cannot record to " + mPath, e);
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void stop() {
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
	}
}
