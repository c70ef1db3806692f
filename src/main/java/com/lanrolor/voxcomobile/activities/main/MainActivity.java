package com.lanrolor.voxcomobile.activities.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lanrolor.LanrolorApi;
import com.lanrolor.LanrolorSettings;
import com.lanrolor.models.viewmodels.SurveyVM;
import com.lanrolor.network.SyncManager;
import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.activities.login.LoginActivity;
import com.lanrolor.voxcomobile.activities.shared.ActionBarSyncActivity;
import com.lanrolor.voxcomobile.activities.survey.SurveyDetailActivity;
import com.lanrolor.voxcomobile.fragments.faq.FaqFragment;
import com.lanrolor.voxcomobile.fragments.message.MessagePagerFragment;
import com.lanrolor.voxcomobile.fragments.settings.SettingsFragment;
import com.lanrolor.voxcomobile.fragments.shared.EmptyViewHolder;
import com.lanrolor.voxcomobile.fragments.shared.OnListFragmentInteractionListener;
import com.lanrolor.voxcomobile.fragments.surveys.SurveysFragment;

import java.util.Calendar;

/**
 * Main screen with a side drawer menu. Each menu position maps to a content fragment, except the
 * logout entry, which only opens a confirmation dialog.
 */
public class MainActivity extends ActionBarSyncActivity implements OnListFragmentInteractionListener {
  @Bind(R.id.drawer_layout)
  DrawerLayout mDrawerLayout;

  @Bind(R.id.content_frame)
  FrameLayout mContentFrame;

  @Bind(R.id.content_layout)
  RelativeLayout mContentLayout;

  @Bind(R.id.left_drawer)
  LinearLayout mLeftDrawer;

  @Bind(R.id.drawer_list)
  RecyclerView mDrawerList;

  @Bind(R.id.copyright)
  TextView mCopyright;
  private MenuRecyclerViewAdapter mAdapter;

  /**
   * Builds a fresh array on every call, so titles and badge listeners are rebuilt each time. The
   * order is the contract: selectMenuItem hard-codes 0 to 3 and 5 (logout), and index 4 is the
   * separator.
   */
  private MenuItem[] getItems() {
    return new MenuItem[]{
        new MenuItem(getString(R.string.menu_item_surveys), R.drawable.ic_assignment_turned_in_white_24dp),
        new MenuItem(getString(R.string.menu_item_messages), R.drawable.ic_mail_white_24dp, new BadgeListener() {
          @Override public int update() {
            // The badge count is recomputed whenever the row is bound, so a notifyDataSetChanged
            // is enough to refresh it.
            return LanrolorApi.getUnreadMessages(MainActivity.this).size();
          }
        }),
        new MenuItem(getString(R.string.menu_item_faq), R.drawable.ic_info_white_24dp),
        new MenuItem(getString(R.string.menu_item_settings), R.drawable.ic_settings_white_24dp),
        new SeparatorMenuItem(),
        new MenuItem(getString(R.string.menu_item_logout), R.drawable.ic_lock_white_24dp)
    };
  }

  private ActionBarDrawerToggle mDrawerToggle;
  private FaqFragment mFaqFragment;
  private MessagePagerFragment mMessagePagerFragment;
  private SettingsFragment mSettingsFragment;
  private SurveysFragment mSurveysFragment;
  /**
   * A value of -1 means nothing is selected yet, so the first selectMenuItem call always goes past
   * its early-return check.
   */
  private int mSelectedIndex = -1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    ButterKnife.bind(this);
    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);

    mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
      @Override public void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);

        // Drawer callbacks can fire after views are unbound. This check avoids a
        // NullPointerException on the bound fields.
        if (mDrawerLayout == null || mContentLayout == null) {
          return;
        }

        int drawerWidth = mLeftDrawer.getWidth();
        // Pushes the content aside in step with the drawer. For example, a 300px drawer at
        // slideOffset 0.5 moves the content 150px.
        mContentLayout.setTranslationX(drawerWidth * slideOffset);
      }

      @Override public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        invalidateOptionsMenu();
      }

      @Override public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        invalidateOptionsMenu();
      }
    };
    // Syncs the toggle's indicator with the drawer's current open or closed state.
    mDrawerToggle.syncState();
    mDrawerLayout.setDrawerListener(mDrawerToggle);


    mDrawerList.setAdapter(mAdapter = new MenuRecyclerViewAdapter());
    mDrawerList.setLayoutManager(new LinearLayoutManager(this));

    int year = Calendar.getInstance().get(Calendar.YEAR);
    mCopyright.setText(String.format(getString(R.string.all_rights_reserved), year));

    if (savedInstanceState != null) {
      // Restores the menu position saved in onSaveInstanceState. If the saved value is -1,
      // getItems()[-1] would throw.
      selectMenuItem(savedInstanceState.getInt("menuItem"), false);
    } else {
      // Callers can open a specific section through the "menuItem" extra. The default is the
      // surveys list.
      selectMenuItem(getIntent().getIntExtra("menuItem", 0), false);
    }

    String message = getIntent().getStringExtra("message");

    // Shows a message passed in by the launching intent. It stays visible until it is dismissed.
    if (message != null && message.length() > 0) {
      Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE).show();
    }

    showUninstallWarning();
  }

  private void showUninstallWarning() {
    boolean uninstallWarningShown = LanrolorSettings.UNINSTALLWARNING.getBoolean(this);

    // Once the user has acknowledged the warning, the setting is true and the dialog is never
    // shown again.
    if (uninstallWarningShown) {
      return;
    }

    new AlertDialog.Builder(this)
        .setCancelable(false)
        .setTitle(getString(R.string.dialog_title_warning))
        .setMessage(Html.fromHtml(getString(R.string.dialog_uninstall_warning_message)))
        .setPositiveButton(getString(R.string.action_ok), (dialog, which) -> {
          // The flag is set only on OK. The dialog cannot be cancelled, so this is the only way to
          // dismiss it.
          LanrolorSettings.UNINSTALLWARNING.set(this, true);
          dialog.dismiss();
        })
        .create()
        .show();
  }

  @Override
  public void onPause() {
    super.onPause();

    // This pairs with the registration in onResume, so sync events are received only while the
    // activity is in the foreground.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Register to receive sync completion events.
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
        new IntentFilter("syncmanager-synchronized-event"));
  }

  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String event = intent.getAction();

      // A switch on a String throws a NullPointerException if the action is null. Only the
      // registered action is expected here.
      switch (event) {
        case "syncmanager-synchronized-event":
          SyncManager.SyncType syncType = (SyncManager.SyncType) intent.getSerializableExtra("type");

          boolean success = intent.getBooleanExtra("success", false);

          // Failed syncs leave the menu as it is.
          if (!success) {
            return;
          }

          // Only these sync types can change unread messages, so the drawer is rebound to refresh
          // the Messages badge.
          if (syncType == SyncManager.SyncType.FULL || syncType == SyncManager.SyncType.MESSAGE) {
            mAdapter.notifyDataSetChanged();
          }

          break;
      }
    }
  };

  @Override protected void onSaveInstanceState(Bundle outState) {
    // Saved before the super call, so it goes into the same bundle that onCreate restores from.
    outState.putInt("menuItem", mSelectedIndex);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onListFragmentInteraction(Object item) {
    if (item instanceof SurveyVM) {
      SurveyVM survey = (SurveyVM) item;
      Intent intent = new Intent(this, SurveyDetailActivity.class);
      intent.putExtra("id", survey.id);
      startActivity(intent);
    }
  }

  private void selectMenuItem(final int index, boolean animate) {
    // The drawer closes even if the user reselects the current item.
    mDrawerLayout.closeDrawers();
    if (mSelectedIndex == index) return;
    // Don't change title for the logout option
    if (index != 5) {
      mSelectedIndex = index;
      // Assumes index is between 0 and 5. Any other value throws ArrayIndexOutOfBoundsException
      // here.
      MenuItem menuItem = getItems()[mSelectedIndex];
      mAdapter.setSelected(mSelectedIndex);
      getSupportActionBar().setTitle(menuItem.mTitle);
    }

    if (index != 5) {
      switch (index) {
        case 0:
          // Fragments are created lazily and reused, so each section keeps one instance for the
          // activity's lifetime.
          if (mSurveysFragment == null) {
            mSurveysFragment = new SurveysFragment();
          }

          replaceContentWithFragment(mSurveysFragment, animate);
          // The sync action refreshes everything from the surveys screen, but only messages from
          // the messages screen.
          setSyncType(SyncManager.SyncType.FULL);
          setSyncVisible(true);

          break;
        case 1:
          if (mMessagePagerFragment == null) {
            mMessagePagerFragment = new MessagePagerFragment();
          }

          replaceContentWithFragment(mMessagePagerFragment, animate);
          setSyncType(SyncManager.SyncType.MESSAGE);
          setSyncVisible(true);
          break;
        case 2:
          if (mFaqFragment == null) {
            mFaqFragment = new FaqFragment();
          }

          replaceContentWithFragment(mFaqFragment, animate);
          // FAQ and settings have no syncable data, so the sync action is hidden.
          setSyncVisible(false);
          break;
        case 3:
          if (mSettingsFragment == null) {
            mSettingsFragment = new SettingsFragment();
          }

          replaceContentWithFragment(mSettingsFragment, animate);
          setSyncVisible(false);
          break;
      }
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.logout_dialog_title)
          .setMessage(R.string.logout_dialog_message)
          .setCancelable(false)
          .setPositiveButton(getString(R.string.lgout_dialog_dialog_button_logout),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                  // Logs out, then replaces this activity with the login screen so that Back does
                  // not return here.
                  LanrolorApi.logout(MainActivity.this);
                  Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                  startActivity(intent);
                  finish();
                }
              })
          .setNegativeButton(getString(android.R.string.cancel),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                }
              });
      AlertDialog alert = builder.create();
      alert.show();
    }
  }

  private void replaceContentWithFragment(Fragment fragment, boolean animate) {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction tx = fm.beginTransaction();

    // The animate flag is accepted but not used here.
    tx.replace(R.id.content_frame, fragment);
    tx.commit();
  }

  @Override public boolean onOptionsItemSelected(android.view.MenuItem item) {
    // Lets the drawer toggle handle the home/up button so that it opens and closes the drawer.
    if (mDrawerToggle.onOptionsItemSelected(item)) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * A drawer row: title, icon, and an optional badge source. mBadgeListener is null when the row
   * has no badge.
   */
  protected class MenuItem {
    public String mTitle;
    public int mImageResId;
    public BadgeListener mBadgeListener;

    public MenuItem(String title, int imageResId) {
      mTitle = title;
      mImageResId = imageResId;
    }

    public MenuItem(String title, int imageResId, BadgeListener listener) {
      mTitle = title;
      mImageResId = imageResId;
      mBadgeListener = listener;
    }
  }

  /**
   * Marker type that makes getItemViewType return the separator layout. The empty title and zero
   * icon are never drawn.
   */
  public class SeparatorMenuItem extends MenuItem {
    public SeparatorMenuItem() {
      super("", 0);
    }
  }

  protected interface BadgeListener {
    // Return value indicates badge count.
    int update();
  }

  /**
   * Reads getItems() for every position, so the rows always reflect the current array order and
   * length.
   */
  public class MenuRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private int mSelectedItem = -1;

    @Override public int getItemViewType(int position) {
      if (getItems()[position] instanceof SeparatorMenuItem) {
        // The view type is 1 for a separator and 0 for a normal row. onCreateViewHolder relies on
        // these same values.
        return 1;
      } else {
        return 0;
      }
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      if (viewType == 1) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_separator, parent, false);
        return new EmptyViewHolder(view);
      }

      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_item, parent, false);
      return new ViewHolder(view);
    }

    public void setSelected(int position) {
      // Both the old and the new row are redrawn. notifyItemChanged(-1) on the first call refers
      // to no row.
      if (mSelectedItem == position) return;
      notifyItemChanged(mSelectedItem);
      mSelectedItem = position;
      notifyItemChanged(mSelectedItem);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
      MenuItem item = getItems()[position];

      if (holder instanceof ViewHolder) {
        ViewHolder viewHolder = (ViewHolder) holder;

        viewHolder.mView.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            // Captures the bound position. This stays correct because the item list never changes
            // order or size.
            selectMenuItem(position, true);
          }
        });

        viewHolder.mView.setSelected(position == mSelectedItem);

        viewHolder.mTextView.setText(item.mTitle);
        viewHolder.mImageView.setImageResource(item.mImageResId);

        if (item.mBadgeListener != null) {
          int count = item.mBadgeListener.update();

          // The badge is capped at two characters. For example, 12 unread shows "9+", 0 hides the
          // badge, and 3 shows "3".
          if (count > 9) {
            viewHolder.mBadgeView.setVisibility(View.VISIBLE);
            viewHolder.mBadgeCount.setText("9+");
          } else if (count > 0) {
            viewHolder.mBadgeView.setVisibility(View.VISIBLE);
            viewHolder.mBadgeCount.setText(String.valueOf(count));
          } else {
            viewHolder.mBadgeView.setVisibility(View.GONE);
          }
        } else {
          viewHolder.mBadgeView.setVisibility(View.GONE);
        }
      }
    }

    @Override public int getItemCount() {
      return getItems().length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
      @Bind(R.id.text)
      TextView mTextView;

      @Bind(R.id.image)
      ImageView mImageView;

      @Bind(R.id.badgeLayout)
      View mBadgeView;

      @Bind(R.id.badgeCountTextView)
      TextView mBadgeCount;

      private final View mView;

      public ViewHolder(View view) {
        super(view);
        mView = view;
        ButterKnife.bind(this, view);
      }
    }
  }
}
