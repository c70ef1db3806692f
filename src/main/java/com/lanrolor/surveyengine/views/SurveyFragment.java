/*
 * Hosts a SurveyEngine as the fragment's own view and passes lifecycle, activity-result and
 * permission callbacks on to it. onCreate either restores an engine this instance still holds or
 * builds a new one from the "id", "respondentId" and "simulate" arguments and loads it. The
 * engine's page-load notice is passed on to the public listener. The forwarding methods assume the
 * engine exists, so they rely on running between onCreate and onDestroy.
 */
package com.lanrolor.surveyengine.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrolor.logging.FLog;
import com.lanrolor.models.facades.SurveyFacade;
import com.lanrolor.models.realm.RealmSurvey;
import com.lanrolor.surveyengine.SurveyEngine;
import com.lanrolor.surveyengine.SurveyEngineListener;

public class SurveyFragment extends Fragment
{
    private static final String TAG = "SurveyFragment";
    public SurveyEngineListener listener;

    public SurveyEngine engine;
    private boolean simulate;

    public static SurveyFragment newInstance() {
        return new SurveyFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring needs both a saved bundle and an engine still held by this instance; otherwise
        // a new engine is built from the arguments, even after a recreation.
        if (savedInstanceState != null && engine != null) {
            engine.restoreState(savedInstanceState);

        } else {
            // An id of 0 or less skips the lookup and the log line, but the engine is still
            // created with that id.
            long surveyId = getArguments().getLong("id", 0);
            if (surveyId > 0) {
                SurveyFacade facade = new SurveyFacade(getContext());
                try {
                    RealmSurvey survey = facade.find(surveyId);//TODO assert exits
                    FLog.d(TAG, "Starting survey " + survey.getName() + " (ID: " + surveyId + ")");
                } finally {
                    facade.close();
                }
            }

            long respondentId = getArguments().getLong("respondentId", 0);
            if (respondentId > 0) {
                FLog.d(TAG, "Resuming respondent ID " + respondentId);
            }

            simulate = getArguments().getBoolean("simulate", false);

            engine = new SurveyEngine(getActivity(), surveyId, respondentId, simulate);
            // The outer listener is read at call time, so a listener set after onCreate still
            // receives later page loads.
            engine.listener = new SurveyEngineListener() {
				@Override
				public void pageDidLoad() {
					if (listener != null) {
						listener.pageDidLoad();
					}
				}
			};
            engine.load();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        engine.saveState(outState);
    }

    public void setActivity(FragmentActivity activity) {
    	engine.setActivity(activity);
    }

    @Override
    public void onDestroy() {
        if (engine != null) {
            // The engine is given a blank page before it is destroyed, and clearing the field
            // makes a second onDestroy do nothing.
            engine.loadUrl("about:blank");
            engine.destroy();
            engine = null;
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        engine.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        engine.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The engine is the view itself, so it must have been built in onCreate before this runs.
        return engine;
    }

    @Override
    public void onPause() {
        // Paused state is saved before the superclass handles pause. An ended interview has
        // finished the activity: its respondent is final and may already be uploaded.
        if (!getActivity().isFinishing())
            engine.savePausedState();
        super.onPause();
    }

    public void showInterruptDialog() {
        engine.showInterruptDialog();
    }

}
