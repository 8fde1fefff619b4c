/*
 * Lets the user pick contacts and then either create a group or add them to an existing chat,
 * chosen by whether a chat id arrived with the intent. onCreate reads the extras, builds the views
 * and hosts ContactsListFragment, which reports each row toggle back through onUserSelected.
 * selectedUsers is the shared state: row toggles and chip taps both edit it and keep the chip
 * adapter and the fragment in step. Each change goes through onSelectionChanged, which rebuilds
 * the menu so the done item appears only while someone is picked. The done item collects the
 * picked ids and sends one request whose callback either leaves the screen or shows the error.
 */
package com.norrerex.uisdk.groups;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.network.api.NorrerexApi;
import com.norrerex.apisdk.network.api.NorrerexApiClient;
import com.norrerex.apisdk.network.response.CompletionHandler;
import com.norrerex.apisdk.network.response.NorrerexError;
import com.norrerex.apisdk.network.response.RequestResponse;
import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.common.adapter.OnlineContactAdapter;
import com.norrerex.uisdk.contacts.ContactsListFragment;
import com.norrerex.uisdk.conversation.ConversationUtils;
import com.norrerex.uisdk.interfaces.OnItemClickListener;
import com.norrerex.uisdk.interfaces.OnUserSelectedListener;
import com.norrerex.uisdk.ui.search.MaterialSearchView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks contacts, through ContactsListFragment on its new group page, for a new group or, with a
 * "chatId" extra, for adding to that group (whose members come as "group_participants" and are
 * not offered). Picked contacts show as removable chips; the done item creates the group and opens
 * its chat, or adds the members and returns RESULT_OK.
 */
public class NewGroupActivity extends AppCompatActivity implements OnUserSelectedListener<User> {

    private View toolBarContainer;
    private Toolbar toolbar;
    private MaterialSearchView searchView;
    private View imageTitleView;
    private EditText etGroupName;
    private RecyclerView selectedRecyclerView;

    private Context mContext;
    private NorrerexApi norrerexApi;
    private ContactsListFragment contactsListFragment;
    /**
     * Null when creating a new group.
     */
    private String chatId;

    /**
     * The picked users, the same instances as the fragment's rows, so unpicking one clears its row.
     */
    private List<User> selectedUsers = new ArrayList<>();
    private OnlineContactAdapter selectedContactAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_activity_new_conversation);
        mContext = this;

        toolBarContainer = findViewById(R.id.toolbar_container);
        toolbar = findViewById(R.id.toolbar);
        searchView = findViewById(R.id.search_view);
        imageTitleView = findViewById(R.id.imageTitleView);
        etGroupName = findViewById(R.id.group_name);
        selectedRecyclerView = findViewById(R.id.selected_recycler_view);

        norrerexApi = new NorrerexApiClient(mContext);
        // A null chatId means create mode; it decides the title, whether the name field shows and
        // which request the done item sends.
        chatId = getIntent().getStringExtra("chatId");
        ArrayList<User> participants = getIntent().getParcelableArrayListExtra("group_participants");

        // initViews reads chatId for the title and the name field, so it must run after chatId is
        // read.
        initViews();

        Bundle args = new Bundle();
        args.putBoolean("is_new_group_page", true);
        // Without the extra, nothing is passed and the fragment gets no existing members to leave
        // out.
        if (participants != null) {
            args.putParcelableArrayList("group_participants", participants);
        }
        contactsListFragment = ContactsListFragment.newInstance(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, contactsListFragment);
        transaction.commit();
        // From here on, each row tap in the fragment arrives in onUserSelected.
        contactsListFragment.setOnUserSelectedListener(this);

        // Slides in from the right; onBackPressed plays the reverse slide on the way out.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void initViews() {
        toolBarContainer.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(chatId == null ? R.string.pm_new_group : R.string.pm_add_members));
        }

        // Only a new group needs a name.
        imageTitleView.setVisibility(chatId == null ? View.VISIBLE : View.GONE);

        // Picked users show as a horizontal strip of chips.
        selectedRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        selectedContactAdapter = new OnlineContactAdapter(mContext, selectedUsers, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // -1 is what RecyclerView reports for a row no longer bound.
                if (position >= 0) {
                    // Removing and notifying the same position keeps the list and the chips in
                    // step; e.g. with chips A, B, C, tapping B removes index 1 and leaves A, C.
                    User user = selectedUsers.remove(position);
                    selectedContactAdapter.notifyItemRemoved(position);
                    // The fragment is told which user was unpicked so its row can follow.
                    contactsListFragment.notifyAdapter(user);
                    onSelectionChanged();
                }
            }
        });
        selectedRecyclerView.setAdapter(selectedContactAdapter);

        searchView.setVoiceSearch(false);
        searchView.setCursorDrawable(R.drawable.pm_custom_cursor);
        searchView.setEllipsize(true);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the search view's default.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Picked users are left out of the results; they are unpicked from their chips.
                contactsListFragment.filterUsers(newText, selectedUsers);
                return true;
            }
        });
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {

            }

            @Override
            public void onSearchViewClosed() {
                // Closing the search resets the filter to an empty query, which still leaves
                // picked users out.
                contactsListFragment.filterUsers("", selectedUsers);
            }
        });
    }

    /**
     * The fragment's row has already toggled the user's selection flag.
     */
    @Override
    public void onUserSelected(User user) {
        // The index check guards both ways: a user already listed is not added twice, and one that
        // is not listed is not removed.
        int index = selectedUsers.indexOf(user);
        if (user.isContactSelected() && index < 0) {
            selectedUsers.add(user);
            // A new pick is appended, so it is inserted at the last position, size minus one.
            selectedContactAdapter.notifyItemInserted(selectedUsers.size() - 1);
        } else if (!user.isContactSelected() && index >= 0) {
            selectedUsers.remove(index);
            selectedContactAdapter.notifyItemRemoved(index);
        }
        // Runs even when nothing changed, so visibility and the menu always match the list.
        onSelectionChanged();
    }

    /**
     * The chips and the done item show only while someone is picked.
     */
    private void onSelectionChanged() {
        selectedRecyclerView.setVisibility(selectedUsers.isEmpty() ? View.GONE : View.VISIBLE);
        // Makes onCreateOptionsMenu run again, which works out afresh whether the done item is
        // shown.
        invalidateOptionsMenu();
    }

    private void onDoneClick() {
        // Ids are sent in the order the users were picked.
        List<String> memberIds = new ArrayList<>();
        for (User user : selectedUsers) {
            memberIds.add(user.getId());
        }

        // Adding to an existing chat needs no name, so the name check below is skipped.
        if (chatId != null) {
            norrerexApi.addMembers(chatId, memberIds, new CompletionHandler<RequestResponse>() {
                @Override
                public void onComplete(RequestResponse result, NorrerexError error) {
                    // Success is judged by a non-null result; otherwise the error is shown and the
                    // screen stays open.
                    if (result != null) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        showError(error);
                    }
                }
            });
            // Without this return, add mode would fall through into group creation.
            return;
        }

        // The name is trimmed, so a name of only spaces counts as empty; it sets an error on the
        // field and sends no request.
        String title = etGroupName.getText().toString().trim();
        if (title.isEmpty()) {
            etGroupName.setError(getResources().getString(R.string.pm_enter_group_name));
            return;
        }
        norrerexApi.createGroup(title, memberIds, new CompletionHandler<Conversation>() {
            @Override
            public void onComplete(Conversation conversation, NorrerexError error) {
                if (conversation != null) {
                    // The new chat is opened first, then this screen finishes so going back does
                    // not return here.
                    ConversationUtils.startConversationActivity(mContext, conversation);
                    finish();
                } else {
                    showError(error);
                }
            }
        });
    }

    private void showError(NorrerexError error) {
        // The failure is logged and its message is also shown to the user as a short toast.
        Logcat.d(NewGroupActivity.class, "Group request failed: " + error.getMessage());
        Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pm_menu_create, menu);
        // The done item is hidden while nothing is picked.
        menu.findItem(R.id.submit).setVisible(!selectedUsers.isEmpty());
        // The search view is attached to the search item each time the menu is rebuilt.
        searchView.setMenuItem(menu.findItem(R.id.action_search));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through onBackPressed so it plays the same exit animation as the
            // back key.
            onBackPressed();
        } else if (item.getItemId() == R.id.submit) {
            onDoneClick();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reverses the enter slide, moving out to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
