/*
 * Shows the respondents of one survey as a list and lets the user start a new interview from an
 * add button. onCreate looks up the survey by its "id" argument, and it is reloaded on every
 * resume and on each sync broadcast received while resumed. setSurvey then applies it to the add
 * button's visibility and to the adapter. The adapter lets its base class sort and filter the
 * respondents, then flattens the result into one list of respondent rows, column lines and
 * separators; the entry classes pick the row layouts. startSurvey runs an availability check and
 * the closed-survey checks before opening InterviewActivity.
 */
package com.lanrolor.voxcomobile.fragments.respondents;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lanrolor.LanrolorApi;
import com.lanrolor.models.enums.DispositionCode;
import com.lanrolor.models.viewmodels.RespondentVM;
import com.lanrolor.models.viewmodels.SurveyVM;
import com.lanrolor.utils.DateHelper;
import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.activities.survey.InterviewActivity;
import com.lanrolor.voxcomobile.fragments.shared.BasicRecyclerFragment;
import com.lanrolor.voxcomobile.fragments.shared.EmptyViewHolder;
import com.lanrolor.voxcomobile.fragments.shared.FilteredRecyclerViewAdapter;
import com.lanrolor.voxcomobile.fragments.shared.OnListFragmentInteractionListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 *  Display a list of respondents.
 *
 */
public class RespondentsFragment extends BasicRecyclerFragment {
    /**
     * Replaced by every setSurvey call. It can be null if LanrolorApi.getSurvey returns null,
     * which the button-visibility code checks for.
     */
    private SurveyVM mSurvey;
    /**
     * Assigned in createAdapter and null before that, which is why onResume and setSurvey check
     * it.
     */
    private RespondentRecyclerViewAdapter mAdapter;
    /**
     * Created in onCreateView. setSurvey touches it only once it exists.
     */
    private FloatingActionButton mFab;

    public RespondentsFragment() {
    }

    /**
     * Reloads the survey when a "syncmanager-synchronized-event" broadcast arrives, so the list
     * and the add button follow data changed by a sync. The getActivity() check skips the reload
     * once the fragment is detached, since LanrolorApi.getSurvey needs an activity.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getActivity() != null) {
                    setSurvey(LanrolorApi.getSurvey(getActivity(), mSurvey.id));
                }
            }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so sync broadcasts are handled only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A sync that finished while paused was not received, so refreshData below reloads the
        // survey from LanrolorApi on every resume as well.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("syncmanager-synchronized-event"));

        if (mAdapter != null) {
            mAdapter.refreshData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "id" argument falls back to 0 and is passed to LanrolorApi.getSurvey unchanged.
        long sid = getArguments().getLong("id", 0);
        // mFab does not exist yet here, so this call only stores the survey and, if it already
        // exists, updates the adapter. onCreateView applies the button visibility afterwards.
        setSurvey(LanrolorApi.getSurvey(getActivity(), sid));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base layout is cast to CoordinatorLayout so the add button can float over the list.
        // A base layout of any other type makes this cast throw ClassCastException.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) view;

        // attachToRoot is false, so the button gets the coordinator's layout params but is
        // attached only by the addView below.
        mFab = (FloatingActionButton) inflater.inflate(R.layout.fab_add, coordinatorLayout, false);

        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mSurvey is read at click time, so a survey replaced by a sync broadcast is the
                // one that gets started.
                startSurvey(getContext(), mSurvey);
            }
        });

        if (coordinatorLayout != null) {
            coordinatorLayout.addView(mFab);
        }

        // Same visibility rule as setSurvey. It is repeated here because setSurvey ran in
        // onCreate, before mFab existed.
        if (mSurvey != null) {
            mFab.setVisibility(mSurvey.canCreateCases(getContext()) ? View.VISIBLE : View.GONE);
        }

        return view;
    }

    /**
     * Checks run in this order: not downloaded blocks the start; closed with a warning lets the
     * user continue; closed with a closed notice blocks it. When both the warning and closed flags
     * are set on a closed survey, only the warning dialog is shown. Static so SurveyDetailActivity
     * starts a survey with the same checks.
     */
    public static void startSurvey(final Context context, final SurveyVM survey) {
        // Each failing check shows its dialog and returns. At most one dialog opens, and
        // InterviewActivity starts either through the fall-through call at the end or from the
        // warning's Continue button.
        if (!survey.isAvailable(context)) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.survey_not_downloaded))
                    .setPositiveButton(context.getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();

            return;
        }

        if (survey.shouldShowWarning() && survey.isClosed(context)) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.dialog_title_warning))
                    .setMessage(context.getString(R.string.dialog_survey_quota_met_message))
                    .setPositiveButton(context.getString(R.string.action_continue), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Continue calls onStartSurvey directly and skips the closed-notice
                            // check below, so a closed survey with both flags can still be
                            // started.
                            onStartSurvey(context, survey);
                        }
                    })
                    .setNegativeButton(context.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
            return;
        }

        if (survey.shouldShowClosed() && survey.isClosed(context)) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.dialog_title_closed))
                    .setMessage(context.getString(R.string.dialog_survey_closed_message))
                    .setNegativeButton(context.getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();

            return;
        }

        onStartSurvey(context, survey);
    }

    private static void onStartSurvey(Context context, SurveyVM survey) {
        // Only the survey id travels, as the "id" extra. This is the same key this fragment reads
        // from its own arguments.
        Intent intent = new Intent(context, InterviewActivity.class);
        intent.putExtra("id", survey.id);
        context.startActivity(intent);
    }

    /**
     * Single place where a new survey takes effect: it stores the survey, shows the add button
     * only when canCreateCases allows, and hands the survey to the adapter, which reloads its
     * respondents. A null survey is stored but leaves the button visibility and the adapter's
     * items unchanged.
     */
    private void setSurvey(SurveyVM survey) {
        this.mSurvey = survey;

        if (mFab != null && this.mSurvey != null) {
            mFab.setVisibility(this.mSurvey.canCreateCases(getContext()) ? View.VISIBLE : View.GONE);
        }

        if (mAdapter != null) {
            mAdapter.setSurvey(this.mSurvey);
        }
    }

    @Override
    public RecyclerView.Adapter createAdapter(OnListFragmentInteractionListener listener) {
        // Kept in mAdapter so later setSurvey calls and onResume refreshes can reach it. The
        // survey loaded in onCreate is applied right away so the list fills on first display.
        mAdapter = new RespondentRecyclerViewAdapter(getActivity(), listener);
        mAdapter.setSurvey(mSurvey);
        return mAdapter;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        @Bind(R.id.name)
        TextView mNameView;

        @Bind(R.id.modified)
        TextView mModifiedView;

        @Bind(R.id.status)
        TextView mStatusView;

        @Bind(R.id.sync)
        ImageView mSyncView;


        public ViewHolder(View view) {
            super(view);
            mView = view;

            ButterKnife.bind(this, view);
        }
    }

    /**
     * Holder for one column line shown under a respondent, with a title text and a value text.
     */
    public class ColumnViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        @Bind(R.id.title)
        TextView mTitleView;

        @Bind(R.id.value)
        TextView mValueView;

        public ColumnViewHolder(View view) {
            super(view);
            mView = view;

            ButterKnife.bind(this, view);
        }
    }

    /**
     * Adapter that can display a {@link com.lanrolor.models.viewmodels.RespondentVM}.
     */
    class RespondentRecyclerViewAdapter extends FilteredRecyclerViewAdapter<RespondentVM> {
        private final OnListFragmentInteractionListener mListener;
        /**
         * These view types are used only for rows that are not respondent rows. Respondent rows
         * keep the base class's type through getFilteredItemViewType.
         */
        private static final int SEPARATOR_VIEW = 1;
        private static final int SUB_VIEW = 2;
        /**
         * Flat display list rebuilt from the base class's sorted and filtered respondents, and
         * positions passed to the holders index this list. Each respondent adds a RespondentItem
         * and then one ColumnItem per survey column, with a SeparatorItem before every respondent
         * after the first when columns exist. Example: 2 respondents and 3 columns give R C C C S
         * R C C C, which is 9 entries.
         */
        private List<Object> mItems = new ArrayList<>();
        /**
         * The adapter's own survey reference. The fragment's setSurvey keeps it in step with the
         * fragment's survey.
         */
        private SurveyVM mSurvey;
        /**
         * Source of strings, colors and the context passed to LanrolorApi when the survey is
         * reloaded.
         */
        private Activity context;

        public RespondentRecyclerViewAdapter(Activity context, OnListFragmentInteractionListener listener) {
            super(context);
            mListener = listener;
            this.context = context;
        }

        /**
         * Default positions index into getSortTypes and getFilterTypes. Sort 1 with ascending
         * false means modified date, newest first. Filter 0 means all respondents.
         */
        @Override
        public int getDefaultSortPosition() {
            return 1;
        }

        @Override
        public boolean getDefaultAscending() {
            return false;
        }

        @Override
        public int getDefaultFilterPosition() {
            return 0;
        }

        /**
         * Each case multiplies by 1 or -1 to apply the direction. Null modified dates sort first
         * when ascending and last when descending, while null appointment dates sort last in both
         * directions. Example: descending by id, lhs 3 and rhs 7 give -1 times -1 = 1, so 7 is
         * listed before 3.
         */
        public int compare(RespondentVM lhs, RespondentVM rhs) {
            switch (getSortPosition()) {
                case 0:
                    return (getAscending() ? 1 : -1) * compareLong(lhs.respondentId, rhs.respondentId);
                case 1:
                    if (lhs.modifiedDate == null && rhs.modifiedDate == null) {
                        return 0;
                    } else if (lhs.modifiedDate == null) {
                        return getAscending() ? -1 : 1;
                    } else if (rhs.modifiedDate == null) {
                        return getAscending() ? 1 : -1;
                    }

                    return (getAscending() ? 1 : -1) * lhs.modifiedDate.compareTo(rhs.modifiedDate);
                case 2:
                    if (lhs.appointmentDate == null && rhs.appointmentDate == null) {
                        return 0;
                    } else if (lhs.appointmentDate == null) {
                        return 1;
                    } else if (rhs.appointmentDate == null) {
                        return -1;
                    }

                    return (getAscending() ? 1 : -1) * lhs.appointmentDate.compareTo(rhs.appointmentDate);
                default:
                    return 0;
            }
        }

        /**
         * A three-way comparison without subtraction, so ids far apart cannot overflow into a
         * wrong sign.
         */
        public int compareLong(long x, long y) {
            return (x < y) ? -1 : ((x == y) ? 0 : 1);
        }

        /**
         * A null survey is stored but the current items are kept, because setItems is skipped.
         */
        public void setSurvey(SurveyVM survey) {
            mSurvey = survey;

            if (mSurvey != null) {
                setItems(mSurvey.getRespondents(context));
            }
        }

        /**
         * Reloads the survey with the same id from LanrolorApi and reapplies it. Without a survey
         * there is no id to reload, so the call does nothing.
         */
        public void refreshData() {
            if (mSurvey == null) {
                return;
            }

            setSurvey(LanrolorApi.getSurvey(context, mSurvey.id));
        }

        @Override
        public void onSortedAndFiltered() {
            super.onSortedAndFiltered();

            // Rebuilt after the base class finishes, so the flat list always follows the current
            // sort and filter.
            createItemList();
        }

        private void createItemList() {
            mItems.clear();

            int i = 0;
            for (RespondentVM item : getItems()) {
                // ++i makes i a 1-based count, so a separator goes before every respondent except
                // the first. With no survey columns, respondent rows sit next to each other
                // without separators.
                if (++i > 1 && mSurvey.columns.size() > 0) {
                    mItems.add(new SeparatorItem());
                }

                mItems.add(new RespondentItem(item));

                for (Map.Entry<String, String> column : mSurvey.columns.entrySet()) {
                    String value = "";
                    String key = column.getKey();

                    // A respondent without a columns map, or without a value for this column, ends
                    // up with an empty string rather than null.
                    if (item.columns != null) {
                        // Survey column keys become the line titles, and the map values are the
                        // names looked up in the respondent's own columns.
                        value = item.columns.get(column.getValue());
                    }

                    if (value == null) {
                        value = "";
                    }

                    // The raw value is replaced by the survey's choice label for that column
                    // before it is shown.
                    value = mSurvey.getColumnVariableChoiceLabel(column.getValue(), value);

                    mItems.add(new ColumnItem(key, value));
                }
            }

            // The whole list is refreshed, because any change can shift every flat position.
            notifyDataSetChanged();
        }

        /**
         * Positions follow getFilterTypes: 0 all, 1 unused (Empty), 2 Completed, 3 Interrupted, 4
         * Dropped, 5 ScreenedOut. Any other position keeps every item, and OutOfQuota and Reset
         * respondents appear only under all.
         */
        @Override
        public boolean filter(RespondentVM item) {
            switch (getFilterPosition()) {
                case 0:
                default:
                    return true;
                case 1:
                    return item.dispositionCode == DispositionCode.Empty ? true : false;
                case 2:
                    return item.dispositionCode == DispositionCode.Completed ? true : false;
                case 3:
                    return item.dispositionCode == DispositionCode.Interrupted ? true : false;
                case 4:
                    return item.dispositionCode == DispositionCode.Dropped ? true : false;
                case 5:
                    return item.dispositionCode == DispositionCode.ScreenedOut ? true : false;
            }
        }

        @Override
        public int getFilteredItemViewType(int position) {
            // The type is chosen by the class of the mItems entry. A RespondentItem falls through
            // to the base type, which onCreateFilteredViewHolder maps to the respondent row
            // layout.
            Object item = mItems.get(position);
            if (item instanceof SeparatorItem) {
                return SEPARATOR_VIEW;
            } else if (item instanceof ColumnItem) {
                return SUB_VIEW;
            }

            return super.getFilteredItemViewType(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateFilteredViewHolder(ViewGroup parent, int viewType) {
            if (viewType == SEPARATOR_VIEW) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_separator_item, parent, false);
                // Separators carry no data, so a plain EmptyViewHolder is enough and binding
                // leaves them untouched.
                return new EmptyViewHolder(view);
            }

            if (viewType == SUB_VIEW) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_respondent_column, parent, false);

                return new ColumnViewHolder(view);
            }

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_respondent, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public String getSortingDescription() {
            return context.getString(R.string.respondents_sorting_description);
        }

        /**
         * The order must match the compare switch: 0 id, 1 modified date, 2 appointment date.
         */
        @Override
        public String[] getSortTypes() {
            return new String[] {
                    context.getString(R.string.sort_type_id),
                    context.getString(R.string.sort_type_date),
                    context.getString(R.string.sort_type_appointment_date)
            };
        }

        /**
         * The order must match the positions in the filter switch.
         */
        @Override
        public String[] getFilterTypes() {
            return new String[] {
                    context.getString(R.string.filter_type_all),
                    context.getString(R.string.filter_type_unused),
                    context.getString(R.string.filter_type_completed),
                    context.getString(R.string.filter_type_interrupted),
                    context.getString(R.string.filter_type_dropped),
                    context.getString(R.string.filter_type_screened_out)
            };
        }

        @Override
        public void onBindFilteredViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatch is by holder class. The mItems entry at the same position is cast to the
            // item class that produced that view type.
            if (holder instanceof ColumnViewHolder) {
                final ColumnItem item = (ColumnItem)mItems.get(position);

                final ColumnViewHolder viewHolder = (ColumnViewHolder)holder;
                viewHolder.mTitleView.setText(item.title);
                viewHolder.mValueView.setText(item.value);

                // The listener is replaced on each bind, so a recycled view always opens the
                // dialog for the item it currently shows.
                viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(item.title)
                                .setMessage(item.value)
                                .setPositiveButton(context.getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                                    // The empty handler is enough because AlertDialog dismisses
                                    // itself when one of its buttons is pressed.
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                                .create()
                                .show();
                    }
                });
            }

            if (holder instanceof ViewHolder) {
                final RespondentItem item = (RespondentItem)mItems.get(position);

                final ViewHolder viewHolder = (ViewHolder)holder;
                // respondentId is appended directly to the localized prefix, with no separator
                // added here.
                viewHolder.mNameView.setText(context.getString(R.string.respondents_id) + item.respondent.respondentId);

                if (item.respondent.modifiedDate == null) {
                    viewHolder.mModifiedView.setText(context.getString(R.string.respondents_modified_on) +
                            context.getString(R.string.never));
                } else {
                    viewHolder.mModifiedView.setText(context.getString(R.string.respondents_modified_on) +
                            DateHelper.getLocalizedShortDateTimeFormat().format(item.respondent.modifiedDate));
                }

                // The sync icon is shown only while synchronizedWithServer is false.
                viewHolder.mSyncView.setVisibility(item.respondent.synchronizedWithServer ? View.GONE : View.VISIBLE);

                int blue = ContextCompat.getColor(context, R.color.blue);
                int red = ContextCompat.getColor(context, R.color.red);
                int green = ContextCompat.getColor(context, R.color.green);
                int orange = ContextCompat.getColor(context, R.color.orange);

                // A disposition code with no case here leaves the status text and color from the
                // view's previous binding.
                switch (item.respondent.dispositionCode) {
                    case Empty:
                        viewHolder.mStatusView.setText(R.string.status_unused);
                        viewHolder.mStatusView.setTextColor(green);
                        break;
                    case Completed:
                        viewHolder.mStatusView.setText(R.string.status_completed);
                        viewHolder.mStatusView.setTextColor(blue);
                        break;
                    case Dropped:
                        viewHolder.mStatusView.setText(R.string.status_dropped);
                        viewHolder.mStatusView.setTextColor(red);
                        break;
                    case Interrupted:
                        viewHolder.mStatusView.setText(R.string.status_interrupted);
                        viewHolder.mStatusView.setTextColor(orange);
                        break;
                    case OutOfQuota:
                        viewHolder.mStatusView.setText(R.string.status_out_of_quota);
                        viewHolder.mStatusView.setTextColor(red);
                        break;
                    case ScreenedOut:
                        viewHolder.mStatusView.setText(R.string.status_screened_out);
                        viewHolder.mStatusView.setTextColor(red);
                        break;
                    case Reset:
                        viewHolder.mStatusView.setText(R.string.status_reset);
                        viewHolder.mStatusView.setTextColor(green);
                        break;
                }

                // Handle a click
                viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.
                            mListener.onListFragmentInteraction(item.respondent);
                        }
                    }
                });
            }
        }

        @Override
        public int getFilteredItemCount() {
            // Counts flat rows, not respondents, so separators and column lines are included.
            return mItems.size();
        }

        class RespondentItem {
            /**
             * The respondent passed to the listener when its row is clicked.
             */
            public RespondentVM respondent;

            public RespondentItem(RespondentVM respondent) {
                this.respondent = respondent;
            }
        }

        /**
         * Title and value for one column line. A value matching ISO8601_PATTERN is reformatted as
         * a localized short date-time, and one that fails to parse keeps its raw text after the
         * stack trace is printed.
         */
        class ColumnItem {
            public String title;
            public String value;

            public ColumnItem(String title, String value) {
                this.title = title;
                this.value = value;

                if (ISO8601_PATTERN.matcher(value).matches()) {
                    try {
                        Date date = DateHelper.getIso8601DateFormat().parse(value);
                        this.value = DateHelper.getLocalizedShortDateTimeFormat().format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Marker entry whose only job is to select SEPARATOR_VIEW.
         */
        class SeparatorItem {
            public SeparatorItem() {
            }
        }
    }

    /**
     * Only decides whether ColumnItem tries to parse a value; the parsing itself uses DateHelper's
     * ISO 8601 format. It accepts an optional leading minus and any number of year digits,
     * two-digit month, day, hour, minute and second, an optional fraction and an optional trailing
     * Z.
     */
    private static final Pattern ISO8601_PATTERN = Pattern.compile(
            // @formatter:off
            "^-?\\d+-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?Z?$" // yyyy-MM-ddTHH:mm:ss(?:\.\d+)?Z?$
            // @formatter:on
    );
}
