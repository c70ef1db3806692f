/*
 * Synchronizes messages in both directions. getSyncPromise sends locally read and deleted markers
 * in one PUT, posts each pending local message, and fetches messages changed since the last stored
 * fetch time. It combines all of these into one logged sync event. Facades are opened and closed
 * inside each helper, and records become DTOs or view models before their facade closes. The
 * stored fetch time advances only after a successful fetch, taken from the server's Date header.
 */
package com.lanrolor.network.syncservices;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrolor.LanrolorSettings;
import com.lanrolor.json.GsonFactory;
import com.lanrolor.models.dto.MessageDTO;
import com.lanrolor.models.dto.MessageModelDTO;
import com.lanrolor.models.dto.MessageObjectDTO;
import com.lanrolor.models.enums.SyncEventType;
import com.lanrolor.models.facades.MessageFacade;
import com.lanrolor.models.facades.SyncEventLogger;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmMessage;
import com.lanrolor.models.viewmodels.MessageVM;
import com.lanrolor.network.RestClient;
import com.lanrolor.network.SyncParams;
import com.lanrolor.utils.DateHelper;
import com.lanrolor.utils.DeferredFactory;
import com.lanrolor.utils.HttpUtils;
import com.lanrolor.utils.Promises;

import io.realm.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class MessageService implements SyncService {

    public final String TAG = MessageService.class.getSimpleName();


    @Override
    public Promise getSyncPromise(final Context context, SyncParams syncParams){
        List<Promise> promises = new ArrayList<Promise>();

        promises.add(updateMessages(context));
        // Keys are local record ids and values are the outgoing payloads built from those records.
        Map<Integer, MessageModelDTO> sendMessages = getMessagesPending(context);
        for(Map.Entry<Integer, MessageModelDTO> pair : sendMessages.entrySet()) {
            promises.add(sendPendingMessages(context,pair.getValue(), pair.getKey()));
        }
        promises.add(loadMessages(context));
        return SyncEventLogger.promise(context, SyncEventType.Message, Promises.and(promises));
    }

    /**
     * Notifies in-process listeners of how many messages were added; receivers must match this
     * action string and read the "count" extra.
     */
    private void sendMessageReceivedBroadcast(Context context, int count){
        Intent intent = new Intent("syncmanager-message-received-event");
        intent.putExtra("count", count);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private Promise<List<MessageVM>,Exception,Object> loadMessages(final Context context) {
        final Deferred deferred = DeferredFactory.createBackground();

        RestClient client = RestClient.getDefault(context);
        // With no stored fetch time the epoch is sent as "from", so the first sync requests every
        // message.
        Date lastGetMessagesTime = LanrolorSettings.GETMESSAGESTIME.getDate(context);
        client
                .builder()
                .action("offline/message")
                .addParameter("from", DateHelper.getIso8601DateFormat().format(lastGetMessagesTime == null ? new Date(0) : lastGetMessagesTime))
                .get()
                .always(new AlwaysCallback<Response, IOException>() {
                    @Override
                    public void onAlways(Promise.State state, Response response, IOException exception) {
                        try {
                            if (state != Promise.State.RESOLVED) {
                                if (response != null) {
                                    response.body().close();
                                }
                                deferred.reject(exception);
                                return;
                            }

                            // The server's Date header becomes the next "from" value. A missing or
                            // unparsable header throws and rejects the fetch before the status is
                            // even checked.
                            Date date = DateHelper.getRFC2616DateFormat().parse(response.header("Date"));

                            if (response.code() != 200) {
                                response.body().close();
                                deferred.reject(HttpUtils.generateException(response));
                                return;
                            }

                            ResponseBody body = response.body();
                            String responseAsJson = body.string();
                            body.close();
                            MessageObjectDTO messageObject = GsonFactory.create().
                                    fromJson(responseAsJson, MessageObjectDTO.class);

                            List<MessageVM> messages = saveMessageInfos(context, messageObject);
                            // The broadcast count includes added entries that were already stored
                            // locally.
                            if (messageObject.added.size() > 0) {
                                sendMessageReceivedBroadcast(context, messageObject.added.size());
                            }
                            // Saved only after the messages are stored, so any failure above keeps
                            // the old time and the same range is requested next sync.
                            LanrolorSettings.GETMESSAGESTIME.set(context, date);
                            deferred.resolve(messages);
                        } catch (Exception e) {
                            e.printStackTrace();
                            deferred.reject(e);
                        }
                    }
                });
        return deferred.promise();
    }

    /**
     * Applies the server's three lists locally. Added messages are created unless a record with
     * that message id exists, read ones are marked read and synced, and deleted ones are removed.
     * Returns view models for the added messages only, whether found or newly created.
     */
    private List<MessageVM> saveMessageInfos(Context context, MessageObjectDTO messageObject) {
        MessageFacade facade = new MessageFacade(context);
        List<RealmMessage> messages = new ArrayList<RealmMessage>();
        try {
            for (MessageDTO messageDTO: messageObject.added) {
                RealmMessage message = facade.findMessageId(messageDTO.id);
                if( message == null ){
                    message = facade.createMessage(messageDTO);
                }

                messages.add(message);
            }

            // Read markers for messages not stored locally are skipped.
            for (Integer messageId: messageObject.read) {
                RealmMessage message = facade.findMessageId(messageId);
                if (message != null) {
                    facade.update(message.getId(), new UpdateOperation<RealmMessage>() {
                        @Override
                        public void update(RealmMessage message, Realm realm) {
                            message.setRead(true);
                            message.setSynced(true);
                        }
                    });
                }
            }

            for (Integer messageId: messageObject.deleted) {
                facade.deleteMessageByMessageId(messageId);
            }

            return MessageVM.listFromMessages(messages);
        } finally {
            facade.close();
        }
    }

    /**
     * A null DTO is passed when the server answered 400; how the pending record changes then is
     * decided by the facade.
     */
    private MessageVM updateMessagePending(Context context, MessageDTO messageDTO, int id){
        MessageFacade facade = new MessageFacade(context);

        try {
            RealmMessage message = facade.updateMessagePending(messageDTO, id);
            return new MessageVM(message);
        } finally {
            facade.close();
        }
    }

    /**
     * A null payload resolves immediately with null, so it does not hold up the combined promise.
     */
    private Promise<MessageVM, Exception, Object> sendPendingMessages(final Context context, final MessageModelDTO messageModelDTO, final int id){

        final Deferred deferred = DeferredFactory.createBackground();
        if (messageModelDTO == null) {
            deferred.resolve(null);
            return deferred;
        }

        RestClient.getDefault(context)
                .builder()
                .action("offline/message")
                .post(messageModelDTO)
                .then( new DoneCallback<Response>() {
                    @Override
                    public void onDone(Response response) {
                        try {
                            // A 400 resolves instead of rejecting, so one refused message does not
                            // fail the sync; the pending record is updated with a null DTO.
                            if (response.code() == 400) {
                                response.body().close();
                                MessageVM message = updateMessagePending(context, null, id);
                                deferred.resolve(message);
                                return;
                            }
                            // Both 200 and 201 count as success, and the server's copy of the
                            // message is applied to the pending record.
                            if( response.code() != 200 && response.code() != 201){
                                response.body().close();
                                deferred.reject(HttpUtils.generateException(response));
                                return;
                            }

                            ResponseBody body = response.body();
                            String responseAsJson = body.string();
                            body.close();
                            MessageDTO resMessageDTO = GsonFactory.create().
                                    fromJson(responseAsJson, MessageDTO.class);
                            MessageVM message = updateMessagePending(context,resMessageDTO, id);
                            deferred.resolve(message);
                        } catch(Exception e) {
                            e.printStackTrace();
                            deferred.reject(e);
                        }
                    }
                }, new FailCallback<IOException>() {
                    @Override
                    public void onFail(IOException e) {
                        deferred.reject(e);
                    }
                });
        return deferred;
    }

    /**
     * Resolves with null both when there is nothing to send and after the server accepts the
     * changes.
     */
    private Promise<MessageVM, Exception, Object> updateMessages(final Context context){

        final Deferred deferred = DeferredFactory.createBackground();
        final MessageUpdate messageUpdate = getMessageDTOUpdate(context);

        if(messageUpdate != null && !messageUpdate.isEmpty()) {

            RestClient.getDefault(context)
                    .builder()
                    .action("offline/message")
                    .put(messageUpdate)
                    .then( new DoneCallback<Response>() {
                               @Override
                               public void onDone(Response response) {
                                   MessageFacade facade = new MessageFacade(context);

                                   try {
                                       // The body is closed first because only the status code is
                                       // used.
                                       response.body().close();

                                       // Local records are changed only after a 200 or 201, so a
                                       // failed PUT leaves them untouched.
                                       if (response.code() != 200 && response.code() != 201) {

                                           deferred.reject(HttpUtils.generateException(response));
                                       } else {
                                           // Deletes and synced flags are keyed by server message
                                           // id, matching what getMessageDTOUpdate collected.
                                           for (Integer messageId: messageUpdate.deleted){
                                               facade.deleteMessageByMessageId(messageId);
                                           }

                                           for (Integer messageId: messageUpdate.read){
                                               facade.updateMessageSyncedByMessageId(messageId);
                                           }

                                           deferred.resolve(null);
                                       }
                                   } catch(Exception e) {
                                       e.printStackTrace();
                                       deferred.reject(e);
                                   } finally {
                                       facade.close();
                                   }
                               }
                           }, new FailCallback<IOException>() {
                               @Override
                               public void onFail(IOException e) {
                                   deferred.reject(e);
                               }
                           }
                    );
        } else {
            deferred.resolve(null);
        }
        return deferred;
    }

    private void deleteMessage(Context context, int messageId){
        MessageFacade facade = new MessageFacade(context);
        try {
            facade.delete(messageId);
        } finally {
            facade.close();
        }
    }

    /**
     * Local ids are narrowed to int for the map key, so they must fit the int range to match their
     * records later.
     */
    private Map<Integer, MessageModelDTO> getMessagesPending(Context context){
        MessageFacade facade = new MessageFacade(context);
        Map<Integer, MessageModelDTO> messages = new HashMap<Integer, MessageModelDTO>();
        try {
            List<RealmMessage> realmMessages = facade.getPendingMessages();
            for(RealmMessage rm : realmMessages) {
                messages.put((int) rm.getId(), new MessageModelDTO(rm));
            }

            return messages;
        } finally {
            facade.close();
        }
    }

    /**
     * Collects server message ids of locally deleted and locally read messages into one update.
     * Both lists may be empty, which updateMessages treats as nothing to send.
     */
    private MessageUpdate getMessageDTOUpdate(Context context){
        MessageFacade facade = new MessageFacade(context);
        MessageUpdate messageUpdate = new MessageUpdate();
        try {
            for (RealmMessage message: facade.getDeletedMessages()) {
                messageUpdate.deleted.add( (int)message.getMessageId() );
            }
            for (RealmMessage message: facade.getReadMessages()) {
                messageUpdate.read.add((int) message.getMessageId());
            }
            return messageUpdate;
        }finally {
            facade.close();
        }
    }

    /**
     * Body of the PUT request: server message ids that were marked read or deleted locally.
     */
    private class MessageUpdate{
        public MessageUpdate() {
            this.read = new ArrayList<Integer>();
            this.deleted = new ArrayList<Integer>();
        }

        public List<Integer> read;
        public List<Integer> deleted;

        /**
         * A null list counts as empty, so the update is empty only when neither list has entries.
         */
        public boolean isEmpty(){
            return ((read == null || read.isEmpty())  && (deleted == null || deleted.isEmpty()));
        }
    }

}
