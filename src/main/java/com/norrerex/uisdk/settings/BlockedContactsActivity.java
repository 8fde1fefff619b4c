/*
 * Shows the blocked users screen: a toolbar titled with the blocked-users string above a
 * ContactsListFragment created with "is_blocked_contact" set to true. Selecting a user in the
 * fragment stores that user and opens an option menu with the unblock option, and choosing an
 * option then opens the unblock dialog for the stored user. Entering and leaving the screen play
 * opposite slide animations.
 */
package com.norrerex.uisdk.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norrerex.apisdk.model.User;
import com.norrerex.uisdk.Constants;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.contacts.ContactsListFragment;
import com.norrerex.uisdk.interfaces.OnOptionClickListener;
import com.norrerex.uisdk.interfaces.OnUserSelectedListener;
import com.norrerex.uisdk.utils.AlertDialogWithAction;
import com.norrerex.uisdk.utils.OptionMenuUtils;

public class BlockedContactsActivity extends AppCompatActivity implements OnUserSelectedListener<User>, OnOptionClickListener {

    @BindView(R.id.imageTitleView)
    View imageTitleView;
    @BindView(R.id.toolbar_container)
    View toolBarContainer;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Holds this activity. It is set before the helpers below are built because they receive it.
     */
    private Context mContext;
    private ContactsListFragment contactsListFragment;
    private OptionMenuUtils mOptionMenuUtils;
    private AlertDialogWithAction mAlertDialogWithAction;
    /**
     * Set by onUserSelected and read by onOptionClick, so the dialog acts on the most recently
     * selected user.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_activity_new_conversation);

        // Binding must follow setContentView so the views exist, and must precede initViews, which
        // uses the bound toolbar fields.
        ButterKnife.bind(this);
        mContext = this;

        initViews();
        mOptionMenuUtils = new OptionMenuUtils(mContext);
        mOptionMenuUtils.setOnOptionClickListener(this);
        mAlertDialogWithAction = new AlertDialogWithAction(mContext, true);

        // Called during creation so the slide-in animation replaces the default enter transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void initViews() {

        toolBarContainer.setVisibility(View.VISIBLE);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.pm_blocked_users));
        }

        // The layout's title image view is hidden, so the toolbar carries only the title text.
        imageTitleView.setVisibility(View.GONE);

        Bundle args = new Bundle();
        args.putBoolean("is_blocked_contact", true);

        contactsListFragment = ContactsListFragment.newInstance(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, contactsListFragment);
        transaction.commit();

        contactsListFragment.setOnUserSelectedListener(this);
    }

    @Override
    public void onUserSelected(User user) {
        this.user = user;

        mOptionMenuUtils.showOptionMenu(this.user, Constants.UNBLOCK_MEMBER);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home arrow goes through onBackPressed so it plays the same exit animation as the
            // system back key. The call still falls through to the superclass, whose result is
            // returned.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed so it applies to the transition of the finishing activity.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onOptionClick(int position, String option) {
        // Only the unblock option is ever shown, so position and option are not checked. It acts on
        // the user from the last onUserSelected.
        mAlertDialogWithAction.showDialogForChatOptions("unblock", null, user);
    }
}
