/*
 * Records one microphone audio file per survey question and hands each finished file to the
 * respondent file manager. start(name, matrix) stores the question and either begins recording
 * through onRecordingReady or, on API 23 and above without the record permission, asks for it. The
 * host activity must forward permission and activity results here, so that recording can begin
 * after a grant or after a trip to the app settings. pause() ends the current file and saves it
 * with its duration but keeps the question, so a later onRecordingReady call starts a new file for
 * it; stop() also clears the question.
 */
package com.lanrolor.surveyengine;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.lanrolor.LanrolorApi;
import com.lanrolor.logging.FLog;
import com.lanrolor.models.enums.DispositionCode;
import com.lanrolor.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecorder {

    public static final String TAG = AudioRecorder.class.getSimpleName();
    private Activity context;
    /**
     * Non-null only from a successful setup in onRecordingReady until the release in pause or in
     * the failure path; the null checks in pause, stop and onRecordingReady rely on this.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Question the current or next recording belongs to; null means no session, which makes pause
     * and stop return false and makes onRecordingReady do nothing.
     */
    private String questionName;
    private int matrix;
    /**
     * Absolute path of the file being recorded; each new recording builds a new timestamped path.
     */
    private String outputFile;
    /**
     * Wall-clock milliseconds taken just after the recorder starts; pause subtracts it to get the
     * duration.
     */
    private long startTime;
    private RespondentFileManager fileManager;
    private SurveyEngine engine;

    /**
     * These request codes mark this class's permission and settings results, so the forwarded
     * callbacks can tell them apart from other results the activity receives.
     */
    private static final int PERMISSIONS_WRITE_REQUEST_CODE = 436187;
    private static final int PERMISSIONS_RECORD_REQUEST_CODE = 267382;
    private static final int SETTINGS_REQUEST_CODE = 0xb730;

    public AudioRecorder(Activity context, SurveyEngine engine) {
        this.context = context;
        this.fileManager = engine.fileManager;
        this.engine = engine;
    }

    /**
     * Only the return from the app settings screen opened by the warning dialog is handled; it
     * retries start(), which checks the permission again.
     */
    public void onActivityResult(int requestCode) {
        if (requestCode == SETTINGS_REQUEST_CODE) {
            start();
        }
    }

    /**
     * An empty grantResults array is ignored, and only the first result is read, since each
     * request made here names one permission.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length > 0) {
            switch (requestCode) {
                case PERMISSIONS_WRITE_REQUEST_CODE:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "Write Permission Granted");
                    } else {
                        Log.d(TAG, "Write Permission Failed");
                        Toast.makeText(context, R.string.toast_allow_permission_write_files, Toast.LENGTH_SHORT).show();
                    }
                case PERMISSIONS_RECORD_REQUEST_CODE:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "Record Permission Granted");
                        // On a grant, recording begins for the question stored by the start call
                        // that raised the prompt.
                        onRecordingReady();
                    } else {
                        showRecordPermissionWarning();
                    }
                default:
                    break;
            }
        }
    }

    /**
     * The second sentence of the message depends on whether the permission can now be granted only
     * in the app settings. The dialog cannot be cancelled, so the user must either drop the survey
     * or continue.
     */
    private void showRecordPermissionWarning() {
        boolean shouldGrantPermissionsOnSettings = LanrolorApi.shouldGrantPermissionsOnSettings(context, new String[]{Manifest.permission.RECORD_AUDIO});
        String dialogMessageConfirmation = String.format("%s %s",
                context.getString(R.string.dialog_allow_permission_record_audio),
                context.getString(shouldGrantPermissionsOnSettings
                        ? R.string.dialog_access_app_settings
                        : R.string.dialog_ask_permission)
        );

        context.runOnUiThread(() ->
                new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setTitle(context.getString(R.string.dialog_title_warning))
                        .setMessage(dialogMessageConfirmation)
                        .setNegativeButton(context.getString(R.string.interrupt_dialog_abandon_survey), (dialog, which) -> {
                            // Abandoning ends the survey with the Dropped disposition, and no
                            // recording is started.
                            engine.end(DispositionCode.Dropped);
                            dialog.dismiss();
                        })
                        .setPositiveButton(context.getString(R.string.action_continue), (dialog, which) -> {
                            // On API 23 and above, Continue either opens the app settings, whose
                            // return arrives through onActivityResult, or calls start() to show
                            // the system prompt again.
                            if (Build.VERSION.SDK_INT >= 23) {
                                if (shouldGrantPermissionsOnSettings) {
                                    LanrolorApi.openApplicationDetailSettings(AudioRecorder.this.context, SETTINGS_REQUEST_CODE);
                                } else {
                                    start();
                                }
                            }
                            dialog.dismiss();
                        })
                        .create()
                        .show()
        );
    }

    /**
     * Retries with the question and matrix kept from the last public start call.
     */
    private void start() {
        start(questionName, matrix);
    }

    /**
     * Returns true when recording was attempted at once and false when the permission prompt was
     * shown instead. A true result does not mean the recorder started, because onRecordingReady
     * reports its own failures.
     */
    public boolean start(String questionName, int matrix) {
        this.questionName = questionName;
        this.matrix = matrix;
        // Below API 23 the permission is granted at install, so no check is made.
        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                context.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_RECORD_REQUEST_CODE);
                return false;
            }
        }
        onRecordingReady();
        return true;
    }

    /**
     * Returns false when nothing is recording or when stopping fails. The question stays set in
     * both cases.
     */
    public boolean pause() {
        if (mediaRecorder == null || questionName == null) {
            return false;
        }
        try {
            // MediaRecorder.stop can throw a RuntimeException, for example when no valid audio was
            // received before stopping.
            mediaRecorder.stop();
        } catch(RuntimeException e) {
            // In that case an empty placeholder file is created in the audio folder and saved with
            // a duration of 0, so the question still gets a recording entry.
            File errorFile = new File(getAudioRecordingFolder(), "AudiRecordingFailed.mp3");
            try {
                errorFile.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            saveAudioRecording(0, errorFile.getAbsolutePath());
            FLog.e(TAG, "Failed to stop media recorder. Please verify that your device supports audio recording. " + e.getLocalizedMessage());
            // The recorder is released and cleared on this path as well, so a later
            // onRecordingReady builds a fresh one.
            mediaRecorder.release();
            mediaRecorder = null;
            return false;
        }
        mediaRecorder.release();
        mediaRecorder = null;

        // Example: a recording started at 1,000,000 ms and paused at 1,004,500 ms is saved with a
        // duration of 4500 ms.
        long duration = (new Date()).getTime() - startTime;
        File file = saveAudioRecording(duration, outputFile);
        FLog.d(TAG, "Audio recording stopped '"+ outputFile+"' ("+ duration + "ms " + FileUtils.getHumanReadableSize(file.length()) + ")");

        return true;
    }

    /**
     * Saves under the current question and matrix, so questionName must still be set when this
     * runs.
     */
    private File saveAudioRecording(long duration, String path) {
        return fileManager.saveAudioRecording(questionName, matrix, duration, path);
    }

    /**
     * Works like pause but also clears the path and the question, so later permission or settings
     * callbacks start nothing until start is called with a question again.
     */
    public boolean stop() {
        if (mediaRecorder == null || questionName == null) {
            return false;
        }

        boolean result = pause();
        outputFile = null;
        questionName = null;

        return result;

    }

    /**
     * Creates the audio folder under the user directory on demand; a failed mkdirs is only logged,
     * and the File is returned anyway.
     */
    private File getAudioRecordingFolder() {
        File file = new File(LanrolorApi.getUserDir(context), "audio");
        if (!file.exists() && !file.mkdirs()) {
            FLog.i(TAG, "Could not create folders.");
        }
        return file;
    }

    private File getAudioRecordingFile(String questionName) {
        // The name is the question name, an underscore, a timestamp in yyyyMMdd_HHmmssSSS form and
        // .3gp; the milliseconds keep repeated recordings of one question apart.
        return new File(getAudioRecordingFolder(), questionName + "_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date()) + ".3gp");
    }

    /**
     * Returns early when a recorder is already running or no question is set, so repeated
     * permission or settings callbacks never open a second recorder.
     */
    public void onRecordingReady() {
        try {
            if (mediaRecorder != null || questionName == null) {
                return;
            }
            mediaRecorder = new MediaRecorder();
            // The error and info listeners only log; neither of them stops or saves the recording.
            mediaRecorder.setOnErrorListener((mediaRecorder, i, i1) -> {
                switch (i) {
                    case MediaRecorder.MEDIA_ERROR_SERVER_DIED:
                        FLog.e(TAG, "Media server died. (" + i1 + ")");
                        break;
                    case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
                        FLog.e(TAG, "Unspecified media recorder error. (" + i1 + ")");
                        break;
                }
            });
            mediaRecorder.setOnInfoListener((mediaRecorder, i, i1) -> {
                switch (i) {
                    case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
                        FLog.i(TAG, "Unspecified media recorder info. (" + i1 + ")");
                        break;
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                        FLog.i(TAG, "Maximum duration reached. (" + i1 + ")");
                        break;
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING:
                        FLog.i(TAG, "Current recorded file size has reached 90% of the limit. (" + i1 + ")");
                        break;
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                        FLog.i(TAG, "Maximum filesize reached. (" + i1 + ")");
                        break;
                    case MediaRecorder.MEDIA_RECORDER_INFO_NEXT_OUTPUT_FILE_STARTED:
                        FLog.i(TAG, "A maximum filesize had been reached and MediaRecorder has switched output to a new file. (" + i1 + ")");
                        break;
                }
            });

            // The path is fixed before configuration because it is passed to setOutputFile and
            // later saved by pause.
            outputFile = getAudioRecordingFile(questionName).getAbsolutePath();
            // MediaRecorder needs this order: audio source, then output format, then output file
            // and encoder settings, then prepare before start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setOutputFile(outputFile);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // AMR-NB is a narrowband mono codec sampled at 8 kHz, and 12200 bit/s is one of its
            // standard rates, so these settings match the encoder.
            mediaRecorder.setAudioSamplingRate(8000);
            mediaRecorder.setAudioEncodingBitRate(12200);
            mediaRecorder.setAudioChannels(1);
            mediaRecorder.prepare();

            mediaRecorder.start();
            // Taken after start, so setup time is not counted in the saved duration.
            startTime = (new Date()).getTime();
            FLog.d(TAG, "Audio recording started '" + outputFile+"'");
        } catch (Exception e) {
            // The page's start request runs off the UI thread, where a toast cannot be shown.
            context.runOnUiThread(() -> Toast.makeText(context, "Audio recording is not supported by this device", Toast.LENGTH_LONG).show());
            FLog.e(TAG, "Audio recording is not supported by this device" + e.getLocalizedMessage());
            // Nothing was recorded: the recorder is released and the session ends without a file.
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            questionName = null;
        }
    }
}
