package com.lanrolor.voxcomobile.activities.survey;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.lanrolor.surveyengine.views.SurveyFragment;
import com.lanrolor.voxcomobile.lifecycle.Instance;

/**
 * Runs one interview in a SurveyFragment, whose arguments are this activity's extras: "id" (the
 * survey), "respondentId" (0 or absent starts a new respondent) and "simulate" (preview). The
 * engine finishes this activity when the interview ends. The manifest keeps it across rotation
 * (configChanges), since a rebuilt fragment would start a second engine and respondent.
 */
public class InterviewActivity extends AppCompatActivity {
    private static final String FRAGMENT_TAG = "SurveyFragment";

    private SurveyFragment surveyFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // As in ActionBarSyncActivity: in a new process the restored fragment would build an
        // engine before the app is set up, so a finishing activity restores nothing.
        Instance.check(this);
        super.onCreate(isFinishing() ? null : savedInstanceState);
        if (isFinishing()) {
            return;
        }

        if (savedInstanceState == null) {
            surveyFragment = SurveyFragment.newInstance();
            surveyFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, surveyFragment, FRAGMENT_TAG)
                    .commit();
        } else {
            surveyFragment = (SurveyFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        }
    }

    /**
     * Back opens the interrupt menu (a preview ends at once); the interview is left only through
     * the engine's end(), which finishes this activity.
     */
    @Override
    public void onBackPressed() {
        surveyFragment.showInterruptDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The engine starts the file chooser and the settings screens from this activity, so the
        // support library does not route their results to the fragment.
        surveyFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The engine's request codes use more than 16 bits, which the support library reads as a
        // fragment index and drops.
        surveyFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
