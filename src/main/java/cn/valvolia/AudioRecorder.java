/*
 * Records microphone audio to a file as raw AMR narrowband at 8000 Hz through Android's
 * MediaRecorder, and keeps a status value that callers read with GetState. Start builds a fresh
 * recorder for each take. Stop and Cancel both stop and release it and differ only in the status
 * they leave, so a caller can tell a finished take from a discarded one. GetAmplitude is meant to
 * be polled while recording.
 */
package cn.valvolia;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

/**
 * 录音工具类
 *
 */
public class AudioRecorder {
	// 没有采用
	private final int SAMPLE_RATE_IN_HZ = 8000;// 语音压缩的采样率
	
	
	// 录音器
	private MediaRecorder m_recorder;

	public static final short REC_STOP = 0;
	public static final short REC_RECORDING = 1; //正在录音
	public static final short REC_CANCEL = 2;
	private short m_status = REC_STOP;

	public AudioRecorder() {
	}

	/**
	 * 获取录音状态
	 */
	public short GetState() {
		return m_status;
	}

	/**
	 * 开始录音
	 */
	public void Start(File recordFile) {
		// A second Start while recording is ignored, so the running recorder is never replaced
		// mid-take.
		if (m_status == REC_RECORDING) {
			// 正在录音
			return;
		}
		try {
			m_recorder = new MediaRecorder();
			m_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			m_recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
			m_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			m_recorder.setAudioSamplingRate(8000);
			m_recorder.setOutputFile(recordFile.getAbsolutePath());
			m_recorder.prepare();
			m_recorder.start();
			m_status = REC_RECORDING;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in setup, prepare or start goes through Stop, which releases the
			// half-built recorder and leaves the status REC_STOP.
			Stop();
		}
	}

	/**
	 * 停止录音
	 */
	public void Stop() {
		Log.i("RECORD", "RECORD   m_recorder.stop()");
		if (m_recorder != null) {
			try {
				m_recorder.stop();
				m_recorder.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_recorder = null;
		}
		m_status = REC_STOP;
	}

	/**
	 * 取消录音
	 */
	public void Cancel() {
		Log.i("RECORD", "RECORD   m_recorder.cancel()");
		if (m_recorder != null) {
			try {
				m_recorder.stop();
				m_recorder.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_recorder = null;
		}
		m_status = REC_CANCEL;
	}
	
	
	/**
	 * 获取音量
	 */
	public double GetAmplitude() {
		// Returns MediaRecorder's peak amplitude since the previous call, or 0 when idle or when
		// the query throws.
		if (m_status != REC_RECORDING) { return 0.0; }
		if (m_recorder == null) { return 0.0; }
		double ratio = 0;
		try {
			ratio = (double)m_recorder.getMaxAmplitude();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ratio;
	}
}
