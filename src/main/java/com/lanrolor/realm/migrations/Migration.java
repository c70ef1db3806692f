/*
 * Upgrades an existing Realm database one schema version at a time, rewriting its tables through
 * the dynamic schema API. Each block handles exactly one source version and then increments
 * oldVersion. That lets the next block pick up, so an old database walks every later step in
 * order. Several steps add new fields, fill them with a transform that reads the old fields, then
 * remove or rename the old fields. That order matters because a transform can only read fields
 * that still exist.
 */
package com.lanrolor.realm.migrations;

import com.lanrolor.models.enums.FileUploadStatus;
import com.lanrolor.models.enums.RespondentDeletionReason;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

public class Migration implements RealmMigration {

    /**
     * Any two Migration instances compare equal, so configurations built with separate instances
     * match on their migration.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Migration;
    }

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        RealmSchema schema = realm.getSchema();
        // Example: a database at version 8 runs the blocks for 8 through 14 in sequence. Each new
        // step must keep incrementing oldVersion so the blocks after it still run.
        if (oldVersion == 5) {
            schema.get("RespondentFile").addField("originalFilePath", String.class);
            oldVersion++;
        }

        if (oldVersion == 6) {
            schema.get("Respondent").addField("deleteAfterSync", boolean.class);
            oldVersion++;
        }

        if (oldVersion == 7) {
            schema.get("Respondent").addField("interviewDuration", long.class);
            oldVersion++;
        }

        if (oldVersion == 8) {
            // The flat fields are added first so the transform can copy data out of the sender and
            // recipients links before those links are removed.
            schema.get("Message")
                    .addField("senderId", long.class)
                    .addField("senderName", String.class)
                    .addField("recipientIds", String.class)
                    .addField("recipientNames", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject message) {
                            // A message without a sender keeps the default sender id 0 and a null
                            // sender name.
                            DynamicRealmObject sender = message.getObject("sender");
                            if (sender != null) {
                                long id = sender.getLong("id");
                                String name = sender.getString("name");

                                message.setLong("senderId", id);
                                message.setString("senderName", name);
                            }

                            // Recipients are flattened to parallel lists: names joined by ", " and
                            // ids by ",", for example "Ann, Bob" and "3,7". The length check on
                            // ids skips the separator before the first entry.
                            String names = "";
                            String ids = "";
                            for (DynamicRealmObject recipient : message.getList("recipients")) {
                                if (ids.length() > 0) {
                                    names += ", ";
                                    ids += ",";
                                }

                                long id = recipient.getLong("id");
                                String name = recipient.getString("name");

                                names += name;
                                ids += id;
                            }

                            message.setString("recipientNames", names);
                            message.setString("recipientIds", ids);
                        }
                    })
                    .removeField("sender")
                    .removeField("recipients")
                    .renameField("senderName", "sender")
                    .renameField("recipientNames", "recipients")
            ;

            oldVersion++;
        }

        if (oldVersion == 9) {
            // Every class is renamed to carry the Realm prefix. RealmBlockMatrix is created before
            // RealmRespondent gains a list field of that type, because the list needs the target
            // schema to exist.
            schema.rename("AudioFile", "RealmAudioFile");
            schema.create("RealmBlockMatrix")
                    .addField("blockName", String.class)
                    .addField("matrix", int.class)
            ;
            schema.rename("Column", "RealmColumn");
            schema.rename("Contact", "RealmContact");
            schema.rename("LookupTable", "RealmLookupTable");
            schema.rename("Media", "RealmMedia");
            schema.rename("Message", "RealmMessage");
            schema.rename("Quota", "RealmQuota");
            schema.rename("Respondent", "RealmRespondent")
                    .removeField("pausedState")
                    .addField("timeZone", String.class)
                    .addRealmListField("blockMatrices", schema.get("RealmBlockMatrix"))
            ;
            schema.rename("RespondentFile", "RealmRespondentFile");
            schema.rename("Survey", "RealmSurvey")
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject survey) {
                            // Every survey already stored is marked as not downloaded.
                            survey.set("downloaded", false);
                        }
                    });
            schema.rename("SyncEvent", "RealmSyncEvent");

            oldVersion++;
        }

        if (oldVersion == 10) {
            schema.get("RealmLookupTable")
                    .addField("modifiedDateString", String.class);

            oldVersion++;
        }

        if (oldVersion == 11) {
            // The boolean uploaded flag becomes an integer status field. The transform reads
            // uploaded before it is removed.
            schema.get("RealmRespondentFile")
                    .addField("respondentId", long.class)
                    .addField("status", int.class)
                    .addField("errorMessage", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject dynamicRealmObject) {
                            // A file with no linked respondent keeps respondentId at the default
                            // 0.
                            DynamicRealmObject respondent = dynamicRealmObject.getObject("respondent");
                            if (respondent != null)
                                dynamicRealmObject.set("respondentId", respondent.getLong("respondentId"));

                            if (dynamicRealmObject.getBoolean("uploaded")) {
                                // Status is stored as the enum ordinal, so reordering
                                // FileUploadStatus would change the meaning of values already
                                // written.
                                dynamicRealmObject.setInt("status", FileUploadStatus.Uploaded.ordinal());
                            } else {
                                dynamicRealmObject.setInt("status", FileUploadStatus.Pending.ordinal());
                            }
                        }
                    })
                    .removeField("uploaded");

            // Audio files get the same conversion as respondent files: respondentId is copied from
            // the linked respondent and status is derived from uploaded.
            schema.get("RealmAudioFile")
                    .addField("respondentId", long.class)
                    .addField("status", int.class)
                    .addField("errorMessage", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject dynamicRealmObject) {
                            DynamicRealmObject respondent = dynamicRealmObject.getObject("respondent");
                            if (respondent != null)
                                dynamicRealmObject.set("respondentId", respondent.getLong("respondentId"));

                            if (dynamicRealmObject.getBoolean("uploaded")) {
                                dynamicRealmObject.setInt("status", FileUploadStatus.Uploaded.ordinal());
                            } else {
                                dynamicRealmObject.setInt("status", FileUploadStatus.Pending.ordinal());
                            }
                        }
                    })
                    .removeField("uploaded");

            oldVersion++;
        }

        if (oldVersion == 12) {
            schema.get("RealmRespondent")
                    .addField("deletionDate", Date.class)
                    .addField("purgeDate", Date.class)
                    .addField("surveyId", long.class)
                    .transform(r -> {
                        // The survey id is copied from the linked survey; without a link, surveyId
                        // stays 0.
                        DynamicRealmObject survey = r.getObject("survey");
                        if (survey != null)
                            r.set("surveyId", survey.getLong("id"));
                    });

            oldVersion++;
        }

        if (oldVersion == 13) {
            schema.get("RealmRespondent")
                    .addField("syncDate", Date.class)
                    .addField("deletionReasonRaw", Integer.class)
                    .transform(r -> {
                        // Every existing respondent gets the RespondentNotAvailable reason, stored
                        // as its ordinal, whether or not it was deleted.
                        r.setInt("deletionReasonRaw", RespondentDeletionReason.RespondentNotAvailable.ordinal());

                        // syncDate is seeded from the deletion date, which the transform reads
                        // before the field is renamed to deletedDate below.
                        Date deletionDate = r.getDate("deletionDate");
                        if (deletionDate != null)
                            r.set("syncDate", deletionDate);
                    })
                    .renameField("deletionDate", "deletedDate")
            ;
            oldVersion++;
        }

        if (oldVersion == 14) {
            // This is the final step, adding the survey fields that the survey sync fills in.
            // displayMyQuotasOnly is a non-null boolean, while respondentRetention is a nullable
            // Integer.
            schema.get("RealmSurvey").addField("displayMyQuotasOnly", boolean.class).addField("respondentRetention", Integer.class);
        }
    }
}
