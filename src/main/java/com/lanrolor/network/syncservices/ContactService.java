/*
 * Downloads the full contact list from the server and mirrors it into the local store. Each
 * returned contact is created or updated, and any local contact missing from the response is
 * deleted. The GET is settled through a background deferred that resolves with view models of the
 * saved contacts. The promise is returned wrapped by SyncEventLogger as a Contact sync event.
 */
package com.lanrolor.network.syncservices;

import android.content.Context;

import com.lanrolor.json.GsonFactory;
import com.lanrolor.models.dto.ContactDTO;
import com.lanrolor.models.enums.SyncEventType;
import com.lanrolor.models.facades.ContactFacade;
import com.lanrolor.models.facades.SyncEventLogger;
import com.lanrolor.models.realm.RealmContact;
import com.lanrolor.models.viewmodels.ContactVM;
import com.lanrolor.network.RestClient;
import com.lanrolor.network.SyncParams;
import com.lanrolor.utils.DeferredFactory;
import com.lanrolor.utils.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public class ContactService implements SyncService
{

    public final String TAG=ContactService.class.getSimpleName();

    public ContactService() {

    }

    @Override
    public Promise getSyncPromise(Context context, SyncParams syncParams) {
        return loadContact(context);
    }

    /**
     * Requests offline/contact/0 and settles the deferred from the response callback. A transport
     * failure rejects with the IOException after closing any body, and a non-200 status rejects
     * with an exception from HttpUtils. A 200 body is parsed as a JSON array, saved, and resolves
     * with the resulting view models.
     */
    private Promise<List<ContactVM>, Exception, Object> loadContact(final  Context context){

        final Deferred<List<ContactVM>, Exception, Object> deferred = DeferredFactory.createBackground();

        RestClient restClient = RestClient.getDefault(context);

        restClient.builder()
                .action("offline/contact/0").get()
                .always(new AlwaysCallback<Response, IOException>() {

                    @Override
                    public void onAlways(Promise.State state, Response response, IOException error) {
                        try {

                            if (state != Promise.State.RESOLVED) {
                                // A failed call may still carry a response whose body is closed
                                // before rejecting.
                                if (response != null) {
                                    response.body().close();
                                }
                                deferred.reject(error);
                                return;
                            }

                            if (response.code() != HttpURLConnection.HTTP_OK) {
                                response.body().close();
                                deferred.reject(HttpUtils.generateException(response));
                                return;
                            }

                            ResponseBody body = response.body();

                            String str = body.string();
                            body.close();

                            ContactDTO[] contactDTOs = GsonFactory.create().fromJson(str, ContactDTO[].class);

                           List<ContactVM> contactVMs= saveContactInfos(context,contactDTOs);

                            deferred.resolve(contactVMs);

                        } catch (Exception e) {
                            // Any exception while reading, parsing or saving, such as malformed
                            // JSON, rejects the deferred instead of leaving it pending.
                            e.printStackTrace();
                            deferred.reject(e);
                        }
                    }
                });

        return SyncEventLogger.promise(context, SyncEventType.Contact, deferred.promise());
    }


    /**
     * Example: local ids 1, 2 and 3 with server contacts 2, 3 and 4 create 4, update 2 and 3, and
     * delete 1; an empty server array deletes every local contact.
     */
    private List<ContactVM> saveContactInfos(Context context, ContactDTO[] contactDTOs) {
        ContactFacade contactFacade = new ContactFacade(context);
        List<RealmContact> contactList= new ArrayList<>();
        try {
            // Starts as every local id; each id the server returns is taken out, so what remains
            // is the set of contacts to delete.
            List<Long> listId = contactFacade.listIds();
            for (ContactDTO contactDTO : contactDTOs) {
                RealmContact contact = contactFacade.createOrUpdate(contactDTO.id, contactDTO);
                contactList.add(contact);

                // The id is removed by value, as a Long object, rather than treated as a list
                // index.
                listId.remove(Long.valueOf(contact.getId()));
            }

            // delete contact that no longer exists on server.
            for (Long id : listId) {
                contactFacade.delete(id);
            }

            // The view models are built inside the try, since the return value is computed before
            // the finally block closes the facade.
            return ContactVM.listFromContact(contactList);

        } finally {
            contactFacade.close();
        }
    }


}
