/*
 * Synchronizes lookup tables with the server. For each distinct table stored locally it fetches
 * the table's metadata and stores it. When the stored record is not marked downloaded, it also
 * downloads the table's CSV data and writes its rows. getLookupTables starts one getLookupTable
 * call per table name and combines their promises. getLookupTable either settles its own deferred
 * or hands that deferred to downloadLookupTable, which settles it after parsing. Each facade is
 * opened and closed within one step, and stored records are copied into view models before their
 * facade closes.
 */
package com.lanrolor.network.syncservices;

import android.content.Context;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.lanrolor.json.GsonFactory;
import com.lanrolor.logging.FLog;
import com.lanrolor.models.dto.LookupTableDTO;
import com.lanrolor.models.enums.SyncEventType;
import com.lanrolor.models.facades.LookupTableFacade;
import com.lanrolor.models.facades.SyncEventLogger;
import com.lanrolor.models.realm.RealmLookupTable;
import com.lanrolor.models.viewmodels.LookupTableVM;
import com.lanrolor.network.RestClient;
import com.lanrolor.network.SyncParams;
import com.lanrolor.utils.DeferredFactory;
import com.lanrolor.utils.HttpUtils;
import com.lanrolor.utils.Promises;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class LookupTableService implements SyncService{

    private static final String TAG = LookupTableService.class.getSimpleName();

    public LookupTableService() {
    }

    /**
     * Reads the distinct table names and closes the facade before any request completes; an empty
     * local list yields a combined promise over no requests.
     */
    public Promise getLookupTables(final Context context){


        LookupTableFacade facade = new LookupTableFacade(context);
        List<Promise> promises = new ArrayList<Promise>();
        try {
            List<RealmLookupTable> list = facade.findDistinct();
            for( RealmLookupTable lookupTable : list ){
                promises.add(getLookupTable(context, lookupTable.getName()));
            }

        }finally {
            facade.close();
        }

        // The combined promise is wrapped so its outcome is recorded as a sync event.
        return SyncEventLogger.promise(context, SyncEventType.Media, Promises.wait(promises));
    }

    /**
     * The returned deferred is rejected on transport or HTTP failure, resolved with the metadata
     * response when the table is already downloaded, or left for downloadLookupTable to settle
     * once the data file is processed.
     */
    private Promise getLookupTable(final Context context, final String name){

        final Deferred future = DeferredFactory.createBackground();

        RestClient.getDefault(context)
                .builder()
                .action("offline/lookuptable/get")
                .addParameter("tableName", name)
                .get()
                .always(new AlwaysCallback<Response, IOException>() {
                    @Override
                    public void onAlways(Promise.State state, Response response, IOException exception) {
                        try {
                            // On a request that did not resolve, any body that arrived is closed
                            // before rejecting, so the connection is released.
                            if(state != Promise.State.RESOLVED){
                                if (response != null) {
                                    response.body().close();
                                }
                                future.reject(exception);
                                return;
                            }

                            if(response.code() != 200){
                                response.body().close();
                                future.reject(HttpUtils.generateException(response));
                                return;
                            }

                            ResponseBody body = response.body();
                            // body.string() reads the whole payload into memory, and the body is
                            // closed right after.
                            String responseAsJson = body.string();
                            body.close();

                            FLog.i(TAG, responseAsJson);

                            LookupTableDTO dto = GsonFactory.create().fromJson(responseAsJson, LookupTableDTO.class);
                            LookupTableFacade facade = new LookupTableFacade(context);
                            LookupTableVM lookupTable;
                            try {
                                // The name came from findDistinct, so a record with it is expected
                                // to exist; if findWithName returns nothing, the call throws and
                                // the catch below turns that into a rejection.
                                RealmLookupTable updatedTable = facade.update(facade.findWithName(name).getId(),dto );

                                //We do this kind of hackish thing because we can't access the realmobject data outside the try block
                                lookupTable = new LookupTableVM(updatedTable);
                            }finally {
                                facade.close();
                            }

                            // The downloaded flag is read from the record just updated with the
                            // server's metadata, so that update decides whether the data must be
                            // fetched.
                            if(!lookupTable.downloaded) {
                                downloadLookupTable(context, lookupTable, name, future);
                            }else{
                                future.resolve(response);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                            future.reject(e);
                        }
                    }
                });

        return future;
    }

    /**
     * Settles the caller's deferred instead of producing its own result; getLookupTable does not
     * use the returned promise.
     */
    private Promise downloadLookupTable(final Context context, final LookupTableVM lookupTable, final String lookupName, final Deferred future){


        // The CSV is written to the file the view model reports for this table, then parsed from
        // that file.
        return RestClient.getDefault(context)
                .builder()
                .action("offline/lookuptable/getdata")
                .addParameter("tableId", lookupTable.tableId)
                .download(lookupTable.getFile(context))
                .done(new DoneCallback<File>() {
                    @Override
                    public void onDone(File file) {
                        LookupTableFacade facade = new LookupTableFacade(context);
                        try {
                            final CsvParserSettings settings = new CsvParserSettings();
                            settings.setMaxCharsPerColumn(32768); //Large cells
                            settings.getFormat().setLineSeparator("\n");
                            final CsvParser parser = new CsvParser(settings);

                            // The whole file is parsed into memory, and the first row becomes the
                            // column headers so only data rows are stored. An empty file makes
                            // lines.get(0) throw, which rejects the deferred.
                            List<String[]> lines = parser.parseAll(file);
                            String[] headers;
                            headers = lines.get(0);
                            lines.remove(0);

                            facade.setData(lookupTable.name, headers, lines);

                            RealmLookupTable storedTable = facade.findWithName(lookupName);
                            // The downloaded flag and modification date are set only after the
                            // rows are stored, so a parse or storage failure leaves the flag
                            // false.
                            facade.setDownloaded(storedTable.getId(), true);
                            facade.setModificationDate(storedTable.getId(), lookupTable.modifiedDate);


                            future.resolve(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                            future.reject(e);
                        }finally {
                            facade.close();
                        }
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception result) {
                        future.reject(result);
                    }
                });
    }

    /**
     * Ignores syncParams and refreshes every locally known table.
     */
    @Override
    public Promise getSyncPromise(Context context, SyncParams syncParams) {
        return getLookupTables(context);
    }
}
