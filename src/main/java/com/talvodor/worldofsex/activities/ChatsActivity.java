/*
 * Lists the signed-in user's chats from ChatManager.getChats() in a FirebaseRecyclerAdapter, and
 * for each bound row fetches the other participant's profile and the chat's unread count with
 * one-shot reads. A tap serialises the Chat with Gson into the "selected_chat" extra for
 * MessageActivity. A long press opens a two-item dialog that deletes the chat or reports the other
 * user, passing the gender the profile read supplied. Binding needs FirebaseManager.getUserApp(),
 * so onCreate leaves early without one, and the lifecycle methods below check mAdapter for null
 * for that reason.
 */
package com.talvodor.worldofsex.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.holder.ChatViewHolder;
import com.talvodor.worldofsex.manager.ChatManager;
import com.talvodor.worldofsex.manager.FirebaseManager;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.model.Chat;
import com.talvodor.worldofsex.model.UserApp;
import com.talvodor.worldofsex.utils.EncryptUtils;
import com.talvodor.worldofsex.utils.Utils;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

/**
 * The signed-in user's chats, newest first. A tap opens the conversation; a long press offers
 * deleting the chat or reporting its other user.
 */
public class ChatsActivity extends BaseActivity {
    /**
     * Null when onCreate finished early because no UserApp was loaded; onRestart and onDestroy
     * check for that.
     */
    private FirebaseRecyclerAdapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Row binding compares each chat against the signed-in UserApp's uid, so without one there
        // is nothing to show and the screen closes with a toast.
        if (FirebaseManager.getUserApp() == null) {
            Toast.makeText(this, R.string.stConversationNotLoaded, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        RecyclerView rvChats = findViewById(R.id.rvChats);
        rvChats.setLayoutManager(new LinearLayoutManager(this));
        // The query from ChatManager.getChats() decides which chats appear; each row bound from it
        // starts its own two reads.
        mAdapter = new FirebaseRecyclerAdapter<Chat, ChatViewHolder>(Chat.class, R.layout.chats_recycler_item, ChatViewHolder.class, ChatManager.getChats()) {
            @Override
            protected void populateViewHolder(final ChatViewHolder viewHolder, final Chat model, int position) {
                viewHolder.getTvLastMessage().setText(model.lastMessage);
                viewHolder.getTvDate().setText(Utils.getDateForChat(model.timestamp));
                // A chat stores both participants, and whichever one is not the signed-in uid is
                // the other user; for uid "A" with idUser1 "A" and idUser2 "B" the result is "B".
                final String otherId = FirebaseManager.getUserApp().uid.equals(model.idUser1) ? model.idUser2 : model.idUser1;
                // Filled when the other user loads; the report passes it on.
                final int[] otherGender = {0};
                // Both reads are asynchronous and fill this holder when they arrive; the gender
                // goes into a one-element array because the anonymous listeners can only capture
                // effectively final locals.
                loadOtherUser(viewHolder, otherId, otherGender);
                loadUnreadCount(viewHolder, model.idChat);
                viewHolder.getmView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent messageIntent = new Intent(ChatsActivity.this, MessageActivity.class);
                        messageIntent.putExtra("selected_chat", new Gson().toJson(model));
                        startActivity(messageIntent);
                    }
                });
                viewHolder.getmView().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The gender is read at press time, so a long press before the profile
                        // arrives passes 0.
                        showChatOptions(model, otherGender[0]);
                        return true;
                    }
                });
            }
        };
        rvChats.setAdapter(mAdapter);
    }

    /**
     * Name, photo and status icon of the chat's other user, as MessageActivity shows them.
     */
    private void loadOtherUser(final ChatViewHolder viewHolder, String otherId, final int[] otherGender) {
        // One-shot read, so a profile change while the list is open shows only when the row is
        // bound again.
        UserManager.retrieveUserApp(otherId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                UserApp ua = dataSnapshot.getValue(UserApp.class);
                // A missing profile shows the unknown name and the disconnected icon and leaves
                // the gender at 0.
                if (ua == null) {
                    viewHolder.getTvUserName().setText(R.string.stUnknown);
                    viewHolder.getIvStatus().setImageResource(R.drawable.ic_disconnected);
                    return;
                }
                otherGender[0] = ua.gender;
                viewHolder.getTvUserName().setText(ua.username);
                // A URL of only whitespace counts as no photo, and the placeholder drawable is
                // loaded under the fixed cache key "cache_nothing".
                if (ua.photoUrl != null && !TextUtils.isEmpty(ua.photoUrl.trim())) {
                    Utils.loadUrlIntoGlide(ChatsActivity.this, EncryptUtils.urlToHashGlide(ua.photoUrl), ua.photoUrl, viewHolder.getIvUser(), false);
                } else {
                    Utils.loadDrawableIntoGlide(ChatsActivity.this, "cache_nothing", R.drawable.ic_nothing, viewHolder.getIvUser());
                }
                // Three states: online now, offline for longer than Utils.isOffLineTooLong allows,
                // or offline only recently.
                if (ua.online) {
                    viewHolder.getIvStatus().setImageResource(R.drawable.ic_online);
                } else if (Utils.isOffLineTooLong(ua.lastOnline)) {
                    viewHolder.getIvStatus().setImageResource(R.drawable.ic_disconnected);
                } else {
                    viewHolder.getIvStatus().setImageResource(R.drawable.ic_just_online);
                }
            }

            // Read failures are ignored, so the row keeps whatever the recycled holder showed
            // before.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Shows the number of unread messages of the chat, or hides the counter when there are none.
     */
    private void loadUnreadCount(final ChatViewHolder viewHolder, String idChat) {
        ChatManager.getUnreadMessagesForChat(idChat).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each child under the chat's unread node counts as one message.
                long count = dataSnapshot.getChildrenCount();
                viewHolder.getTvCounter().setText(String.valueOf(count));
                // Holders are recycled, so visibility is set in both directions rather than only
                // hidden at zero.
                viewHolder.getTvCounter().setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void showChatOptions(final Chat chat, final int otherGender) {
        // The dialog's item index matches this array: 0 deletes, 1 reports.
        String[] items = {getString(R.string.stDeleteChat), getString(R.string.stReportUser)};
        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    ChatManager.deleteChatsAndMessages(ChatsActivity.this, chat.idChat);
                } else if (chat.userReported) {
                    Toast.makeText(ChatsActivity.this, R.string.stAlreadyReportedUser, Toast.LENGTH_LONG).show();
                } else {
                    ChatManager.reportUser(ChatsActivity.this, chat, otherGender);
                }
            }
        }).show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rows read their unread count when bound, so they are bound again after a conversation.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate just finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (mAdapter != null) {
            // cleanup detaches the adapter's database listener so no further updates reach this
            // destroyed screen.
            mAdapter.cleanup();
        }
        super.onDestroy();
    }
}
