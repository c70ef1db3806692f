/*
 * Downloads the full survey list from the "offline/survey" endpoint and makes the local survey
 * store match it. The HTTP callback parses the JSON into DTOs and passes them to saveSurveyInfos.
 * That method creates surveys it does not yet have, updates the ones it has, and deletes local
 * surveys the server no longer returns. After a successful save it sends a local broadcast and
 * resolves with the added, modified and deleted lists. Any failure rejects instead. getSyncPromise
 * exposes this run to callers that only know the SyncService interface.
 */
package com.lanrolor.network.syncservices;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrolor.json.GsonFactory;
import com.lanrolor.models.dto.SurveyDTO;
import com.lanrolor.models.enums.SyncEventType;
import com.lanrolor.models.facades.SurveyFacade;
import com.lanrolor.models.facades.SyncEventLogger;
import com.lanrolor.models.realm.RealmSurvey;
import com.lanrolor.models.realm.RealmUpdates;
import com.lanrolor.models.viewmodels.SurveyVM;
import com.lanrolor.network.RestClient;
import com.lanrolor.network.SyncParams;
import com.lanrolor.utils.DeferredFactory;
import com.lanrolor.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;

/**
 * The synchronization service downloads surveys and update our local database for each one
 */
public class SurveyService implements SyncService {
	public final String TAG = SurveyService.class.getSimpleName();

	/**
	 * Added and modified entries are view models of the saved surveys; deleted entries are the ids
	 * of removed surveys.
	 */
	public class SurveyUpdates extends RealmUpdates<SurveyVM, SurveyVM, Long> {
	}

	public Promise<SurveyUpdates, Exception, Object> getUpdates(final Context context) {
		final Deferred<SurveyUpdates, Exception, Object> deferred = DeferredFactory.createBackground();

		RestClient.getDefault(context).builder().action("offline/survey").get().always(new AlwaysCallback<Response, IOException>() {
			@Override
			public void onAlways(Promise.State state, Response response, IOException ex) {
				try {
					// A rejected request may still carry a response, so its body is closed before
					// the IOException is passed on.
					if (state != Promise.State.RESOLVED) {
						if (response != null) {
							response.body().close();
						}
						deferred.reject(ex);
						return;
					}

					// On success, parse and store the received surveys
					if (response.code() == 200) {
						ResponseBody responseBody = response.body();
						// The body is read into a string and closed before parsing, so the
						// connection is released even if the JSON turns out to be invalid.
						String jsonString = responseBody.string();
						responseBody.close();

						// Malformed JSON or a failure while saving throws, and the catch below
						// turns it into a rejection.
						SurveyDTO[] surveyResult = GsonFactory.create().fromJson(jsonString, SurveyDTO[].class);
						SurveyUpdates result = saveSurveyInfos(context, surveyResult);

						// The broadcast goes out only after the save has succeeded, and before the
						// promise resolves.
						sendSurveysSyncedBroadcast(context);
						deferred.resolve(result);
					} else { // Otherwise return an error
						response.body().close();
						// Any status other than 200, including other 2xx codes, is treated as an
						// error.
						deferred.reject(HttpUtils.generateException(response));
					}
				} catch (Exception e) {
					e.printStackTrace();
					deferred.reject(e);
				}
			}
		});

		// Callers get the promise wrapped by SyncEventLogger under the Survey event type, not the
		// raw deferred promise.
		return SyncEventLogger.promise(context, SyncEventType.Survey, deferred.promise());
	}
	
	private void sendSurveysSyncedBroadcast(Context context) {
		// Receivers must register for this exact action string.
		Intent intent = new Intent("surveys-synced-received-event");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	// Interface implementation
	@Override
	public Promise getSyncPromise(Context context, SyncParams requestParams) {
		// The sync parameters are ignored because the survey download always fetches the full
		// list.
		return getUpdates(context);
	}

	// Private methods
	private SurveyUpdates saveSurveyInfos(final Context context, final SurveyDTO[] surveyResult) {
		// try-with-resources closes the facade on both return and exception.
		try (SurveyFacade surveyFacade = new SurveyFacade(context)) {
			SurveyUpdates result = new SurveyUpdates();
			result.added = new ArrayList<SurveyVM>();
			result.modified = new ArrayList<SurveyVM>();
			// Deletion starts from every local id, and each id the server returns is struck off.
			// Example: local {1,2,3} and server [2,4] give added 4, modified 2 and deleted {1,3}.
			result.deleted = new ArrayList<Long>(surveyFacade.listIds());

			for (SurveyDTO surveyDto : surveyResult) {
				RealmSurvey survey = surveyFacade.find(surveyDto.id);
				if (survey == null) {
					survey = surveyFacade.create(surveyDto, surveyDto.id);
					result.added.add(new SurveyVM(survey));
				} else {
					survey = surveyFacade.update(survey.getId(), surveyDto);
					result.modified.add(new SurveyVM(survey));
				}

				// Long.valueOf makes this call remove(Object); passing a primitive would call
				// remove(int index) instead.
				result.deleted.remove(Long.valueOf(surveyDto.id));

				// The quotas flag is written in a separate update, keyed by the DTO id, after the
				// create or update above.
				surveyFacade.update(surveyDto.id, (toUpdate, r) -> {
					toUpdate.setDisplayMyQuotasOnly(surveyDto.displayMyQuotasOnly);
				});
			}

			for (Long surveyId : result.deleted) {
				// This pass runs only after the loop, once deleted holds just the ids the server
				// left out.
				surveyFacade.deleteWithData(surveyId);
			}

			return result;
		}
	}
}
