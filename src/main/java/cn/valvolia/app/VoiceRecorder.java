/*
 * Records a voice clip through AudioRecorder while a full-screen dialog shows a countdown and a
 * level indicator. Start vibrates, shows the dialog, stamps the start time, records into a file
 * under CMTool.RECORD_DIR and launches MyRunnable. MyRunnable polls the recorder state every 200
 * ms and posts UI refreshes to a main-thread MyHandler. When recording ends by Stop, Cancel or the
 * 30 s limit, the poller posts a finish, too-short or cancel message. Finish calls the registered
 * callback, after which GetLastRecordFile and GetLastTimeInSec give the result.
 */
package cn.valvolia.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.AudioRecorder;
import cn.valvolia.R;

import java.io.File;

public class VoiceRecorder {


    /**
     * Clips shorter than MIN_REC_TIME get the warning toast instead of the callback. MAX_REC_TIME
     * is both the automatic stop point and the base of the countdown.
     */
    private final long MIN_REC_TIME = 1000;//ms
    private final long MAX_REC_TIME = 30000;//ms
    private final long UPDATE_RATE = 200;//ms/次

    /**
     * Message codes posted by MyRunnable and dispatched in MyHandler.
     */
    private final int MSG_REC_FINISH = 0;
    private final int MSG_REC_TOO_SHORT = 1;
    private final int MSG_UPDATE_UI = 2;
    private final int MSG_REC_CANCEL = 3;

    private Context m_context;
    private Vibrator m_vib;
    private AudioRecorder m_recorder;
    private File m_fileRecord;
    private Dialog m_dialogRecord;
    private TextView m_textTime;
    private ImageView m_imgIndicator;
    private Toast m_toastWarn;

    private Handler m_handler;
    private Runnable m_runnable;
    /**
     * Wall-clock stamps from System.currentTimeMillis. Their difference decides whether a clip is
     * too short and gives the reported duration.
     */
    private long m_ulStartTime;
    private long m_ulEndTime;

    //回调接口
    public interface RecorderCallBack {
        void method();
    }

    private RecorderCallBack m_callback;

    public VoiceRecorder(Context context) {

        // The save directory is created up front so Start can write its file there.
        File fileSavePath = new File(CMTool.RECORD_DIR);

        if(!fileSavePath.exists())
            fileSavePath.mkdirs();

        m_context = context;

        m_vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        m_recorder = new AudioRecorder();

        // The handler is bound to the main looper, so handleMessage and every view change run on
        // the UI thread even though messages come from the polling thread.
        m_handler = new MyHandler(Looper.getMainLooper());
        m_runnable = new MyRunnable();
    }

    public void Start(String szFilename) {

        Log.i("RECORD", "RECORD   Start");

        //开始录音的震动，时长为80ms
        m_vib.vibrate(new long[]{0, 80}, -1);

        // The dialog must be shown before the poller starts, because showDialog is where
        // updateUI's views are looked up.
        showDialog();

        m_ulStartTime = System.currentTimeMillis();

        // Each call replaces m_fileRecord, so GetLastRecordFile reports the latest clip.
        m_fileRecord = new File(CMTool.RECORD_DIR + File.separator + szFilename);

        m_recorder.Start(m_fileRecord);

        new Thread(m_runnable).start();
    }

    public void Stop() {

        Log.i("RECORD", "RECORD   Stop");

        if (m_dialogRecord != null && m_dialogRecord.isShowing())
            m_dialogRecord.dismiss();

        m_recorder.Stop();

        // MyRunnable compares the end time set here against MIN_REC_TIME once the recorder leaves
        // the recording state.
        m_ulEndTime = System.currentTimeMillis();
    }

    public void Cancel() {

        Log.i("RECORD", "RECORD   Cancel");

        if (m_dialogRecord != null && m_dialogRecord.isShowing())
            m_dialogRecord.dismiss();

        m_recorder.Cancel();

        m_ulEndTime = System.currentTimeMillis();
    }

    public void SetCallBack(RecorderCallBack rcb) {
        // Only one callback is held, and a later call replaces the earlier one.
        m_callback = rcb;
    }

    public File GetLastRecordFile() {
        return m_fileRecord;
    }

    public int GetLastTimeInSec() {
        // Integer division truncates, so 2900 ms reports 2 seconds.
        return (int) ((m_ulEndTime - m_ulStartTime) / 1000);
    }

    /**
     * Called from MyHandler on the main thread. With no callback set, a finished clip goes
     * unannounced.
     */
    private void onFinish() {
        if (m_callback != null)
            m_callback.method();
    }

    private void onCancel() {
    }

    private void showDialog() {
        // Built once and reused on later Starts.
        if (m_dialogRecord == null) {
            m_dialogRecord = new Dialog(m_context, R.style.MyDialogStyle);
            m_dialogRecord.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_dialogRecord.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            m_dialogRecord.setContentView(R.layout.my_dialog);
            m_imgIndicator = (ImageView) m_dialogRecord.findViewById(R.id.dialog_img);
            m_textTime = (TextView) m_dialogRecord.findViewById(R.id.text_time);
        }
        m_dialogRecord.show();
    }

    private void showWarnToast() {
        Log.i("RECORD", "RECORD   showWarnToast");

        // The toast and its custom view are built once and reused.
        if (m_toastWarn == null) {
            m_toastWarn = new Toast(m_context);
            LinearLayout linearLayout = new LinearLayout(m_context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(20, 20, 20, 20);
            ImageView imageView = new ImageView(m_context);
            imageView.setImageResource(R.drawable.voice_to_short);
            TextView mTv = new TextView(m_context);
            mTv.setText("不足1秒 取消发送");
            mTv.setTextSize(14);
            mTv.setTextColor(0xffffffff);
            linearLayout.addView(imageView);
            linearLayout.addView(mTv);
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.setBackgroundResource(R.drawable.record_bg);
            m_toastWarn.setView(linearLayout);
            m_toastWarn.setGravity(Gravity.CENTER, 0, 0);
        }
        m_toastWarn.show();
    }

    private void updateUI() {
        long ulCurTime = System.currentTimeMillis();
        // Seconds left, truncated: 12500 ms after start gives (30000 - 12500) / 1000 = 17.
        long ulRemainTimeInSec = (MAX_REC_TIME - (ulCurTime - m_ulStartTime)) / 1000;

        m_textTime.setText(String.format("%d", ulRemainTimeInSec));

        // Louder amplitudes pick higher-numbered indicator frames, from 01 below 200 to 14 above
        // 28000. For example, 1000 falls in 800–1600 and shows frame 04.
        double voiceValue = m_recorder.GetAmplitude();
        if (voiceValue < 200.0)
            m_imgIndicator.setImageResource(R.drawable.record_animate_01);
        else if (voiceValue > 200.0 && voiceValue < 400.0)
            m_imgIndicator.setImageResource(R.drawable.record_animate_02);
        else if (voiceValue > 400.0 && voiceValue < 800.0)
            m_imgIndicator.setImageResource(R.drawable.record_animate_03);
        else if (voiceValue > 800.0 && voiceValue < 1600.0)
            m_imgIndicator.setImageResource(R.drawable.record_animate_04);
        else if (voiceValue > 1600.0 && voiceValue < 3200.0)
            m_imgIndicator.setImageResource(R.drawable.record_animate_05);
        else if (voiceValue > 3200.0 && voiceValue < 5000.0)
            m_imgIndicator.setImageResource(R.drawable.record_animate_06);
        else if (voiceValue > 5000.0 && voiceValue < 7000.0)
            m_imgIndicator.setImageResource(R.drawable.record_animate_07);
        else if (voiceValue > 7000.0 && voiceValue < 10000.0)
            m_imgIndicator.setImageResource(R.drawable.record_animate_08);
        else if (voiceValue > 10000.0 && voiceValue < 14000.0)
            m_imgIndicator.setImageResource(R.drawable.record_animate_09);
        else if (voiceValue > 14000.0 && voiceValue < 17000.0)
            m_imgIndicator.setImageResource(R.drawable.record_animate_10);
        else if (voiceValue > 17000.0 && voiceValue < 20000.0)
            m_imgIndicator.setImageResource(R.drawable.record_animate_11);
        else if (voiceValue > 20000.0 && voiceValue < 24000.0)
            m_imgIndicator.setImageResource(R.drawable.record_animate_12);
        else if (voiceValue > 24000.0 && voiceValue < 28000.0)
            m_imgIndicator.setImageResource(R.drawable.record_animate_13);
        else if (voiceValue > 28000.0)
            m_imgIndicator.setImageResource(R.drawable.record_animate_14);
    }

    private class MyRunnable implements Runnable {

        @Override
        public void run() {

            // 1: 录音中
            while (m_recorder.GetState() == 1) {

                Log.i("RECORD", "RECORD   recording...");

                // At 30 s the poller calls Stop itself, which dismisses the dialog and sets the
                // end time before the result branch below runs.
                if (System.currentTimeMillis() - m_ulStartTime >= MAX_REC_TIME) {
                    Stop();
                    break;
                }

                try {
                    Thread.sleep(200l);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // UI work is handed to the main-thread handler instead of being done here.
                m_handler.sendEmptyMessage(MSG_UPDATE_UI);
            }

            // 0: 已停止, 2: 已取消
            if (m_recorder.GetState() == 0) {
                // For example, a clip stopped after 800 ms posts MSG_REC_TOO_SHORT and gets no
                // callback, while 1500 ms posts MSG_REC_FINISH.
                if (m_ulEndTime - m_ulStartTime < MIN_REC_TIME)//少于1秒
                    m_handler.sendEmptyMessage(MSG_REC_TOO_SHORT);
                else
                    m_handler.sendEmptyMessage(MSG_REC_FINISH);
            } else if (m_recorder.GetState() == 2) {
                m_handler.sendEmptyMessage(MSG_REC_CANCEL);
            }
        }
    }

    private class MyHandler extends Handler {

        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REC_FINISH:
                    onFinish();
                    break;
                case MSG_REC_TOO_SHORT:
                    showWarnToast();
                    break;
                case MSG_UPDATE_UI:
                    updateUI();
                    break;
                case MSG_REC_CANCEL:
                    onCancel();
                    break;
            }
        }
    }
}
