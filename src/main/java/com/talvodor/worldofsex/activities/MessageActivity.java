/*
 * Shows one conversation between the signed-in user and another user, and sends new messages
 * subject to a per-user message allowance. onCreate needs a signed-in user and a "selected_chat"
 * JSON extra. From the parsed Chat it starts three realtime listeners: the unread marker, the chat
 * record and the other user's profile. It also binds a FirebaseRecyclerAdapter to the chat's
 * message query. A one-time read of the other user then calls initializeComponents, which wires
 * the send button, toolbar and status icon, and valorateSending decides what each send does.
 * onDestroy detaches the listeners and the adapter and destroys the rewarded ad.
 */
package com.talvodor.worldofsex.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.holder.MessageViewHolder;
import com.talvodor.worldofsex.manager.ChatManager;
import com.talvodor.worldofsex.manager.DialogManager;
import com.talvodor.worldofsex.manager.FirebaseManager;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.model.Chat;
import com.talvodor.worldofsex.model.Message;
import com.talvodor.worldofsex.model.UserApp;
import com.talvodor.worldofsex.utils.EncryptUtils;
import com.talvodor.worldofsex.utils.ShareUtils;
import com.talvodor.worldofsex.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.Locale;

public class MessageActivity extends BaseActivity {
    /**
     * Outcome codes that valorateSending picks between; they are compared only inside that method.
     */
    private static final int SEND_MESSAGE = 1;
    private static final int SEND_MESSAGE_AND_REST = 2;
    private static final int SHOW_POP_UP = 3;
    private static final int SHOW_ERROR = 4;
    /**
     * Holds this activity so the anonymous listeners below can use it as a Context and check
     * isFinishing.
     */
    private MessageActivity instance;
    private Chat chat;
    /**
     * Copied once from the intent's Chat in getExtras; iBlocked decides whether sending is refused
     * and which title the block menu item shows.
     */
    private boolean userReported, iBlocked;
    /**
     * Remote-config flag read in onCreate; when true the rewarded video ad is created, and the
     * flag is passed to the invites dialog.
     */
    private boolean muchUsers;
    /**
     * Stays null until the one-time read in getTheUser returns a value, and remains null if that
     * read is cancelled.
     */
    private UserApp theOtherUser;
    private Toolbar toolbar;
    private RecyclerView messageRecycler;
    private RecyclerView.LayoutManager mLayoutManager;
    private Button btSend;
    private EditText etMessage;
    private FirebaseRecyclerAdapter mAdapter;
    /**
     * Each Query below is paired with the listener attached to it, so onDestroy can remove exactly
     * that listener.
     */
    private Query chatRef;
    private ValueEventListener chatListener;
    private Query otherUserRef;
    private ValueEventListener otherUserListener;
    private Query messagesRef;
    private ValueEventListener msgsListener;
    private ImageView ivStatus;
    /**
     * Created only when muchUsers is true, which is why the lifecycle methods null-check it.
     */
    private RewardedVideoAd mRewardedVideoAd;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        instance = this;
        toolbar = findViewById(R.id.basic_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The conversation cannot be built without the signed-in user, so the activity shows a
        // toast and closes through onBackPressed, which only calls finish.
        if (FirebaseManager.getUserApp() == null) {
            Toast.makeText(instance, R.string.stConversationNotLoaded, Toast.LENGTH_SHORT).show();
            onBackPressed();
        } else {
            muchUsers = FirebaseManager.getFirebaseRemoteConfig().getBoolean("app_much_users");
            getExtras();
            // chat stays null when the extras are missing or the JSON string is blank, because
            // getExtras then parses nothing.
            if (chat == null) {
                Toast.makeText(instance, R.string.stConversationNotLoaded, Toast.LENGTH_SHORT).show();
                onBackPressed();
            } else {
                // Both calls read chat.idChat or chat's user ids, so they must run only after
                // getExtras has set chat.
                populateRecyclerView();
                getTheUser();
                if (muchUsers){
                    getRewardedVideo();
                }
            }
        }
    }

    /**
     * Creates the rewarded video ad and registers a listener on it. The listener requests a new ad
     * after every close and every failed load, so one is ready for the next request. When a reward
     * is earned, it credits messages through UserManager.addMessages. The first load is then
     * started.
     */
    private void getRewardedVideo(){
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(instance);
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {

            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {
                // A shown ad cannot be shown again, so a fresh one is requested as soon as the
                // user closes it.
                loadRewardedVideo();
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                UserManager.addMessages();
                Toast toast = Toast.makeText(instance, R.string.stMessageRewarded, Toast.LENGTH_LONG);
                // Placed at the top so the toast is not hidden behind the dialog area in the
                // middle of the screen.
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                // Each failed load immediately requests another ad.
                loadRewardedVideo();
            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });
        loadRewardedVideo();
    }

    private void loadRewardedVideo(){
        AdRequest.Builder builder = new AdRequest.Builder();
        // The ad unit id comes from the rewarded_msgs string resource.
        mRewardedVideoAd.loadAd(getString(R.string.rewarded_msgs),builder.build());
    }

    /**
     * Parses the chat passed as JSON under "selected_chat" with Gson and starts the three
     * listeners. This runs before populateRecyclerView and getTheUser, so the listeners attach
     * first.
     */
    private void getExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String stringChat = extras.getString("selected_chat");
            if (stringChat != null && !TextUtils.isEmpty(stringChat.trim())) {
                Gson gson = new Gson();
                chat = gson.fromJson(stringChat, Chat.class);
                iBlocked = chat.iBlocked;
                userReported = chat.userReported;

                beginMessagesListening();
                beginChatListening();
                beginUserListener();
            }
        }
    }

    private void beginUserListener() {
        if (FirebaseManager.getUserApp() != null) {
            String otherUserId;
            // The other participant is whichever of idUser1 and idUser2 is not the current uid.
            if (FirebaseManager.getUserApp().uid.equals(chat.idUser1)) {//yo soy user1
                otherUserId = chat.idUser2;
            } else {
                otherUserId = chat.idUser1;
            }
            // Listens continuously on userapp/<otherUserId> so the status icon follows the other
            // user going online or offline.
            otherUserRef = FirebaseManager.getDatabase().child("userapp").child(otherUserId);
            otherUserListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    UserApp ua = dataSnapshot.getValue(UserApp.class);
                    if (ua != null) {
                        // ivStatus is assigned only in initializeComponents, so updates that
                        // arrive before the one-time fetch finishes are dropped;
                        // initializeComponents sets the icon itself at that point.
                        if (ivStatus != null) {
                            // Three states: online, offline longer than Utils.isOffLineTooLong
                            // allows, or offline only recently.
                            if (ua.online) {
                                ivStatus.setImageResource(R.drawable.ic_online);
                            } else if (Utils.isOffLineTooLong(ua.lastOnline)) {
                                ivStatus.setImageResource(R.drawable.ic_disconnected);
                            } else {
                                ivStatus.setImageResource(R.drawable.ic_just_online);
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            otherUserRef.addValueEventListener(otherUserListener);
        }
    }

    private void beginChatListening() {
        if (FirebaseManager.getUserApp() != null) {
            // Watches the current user's own copy of the chat under chats/<myUid>/<idChat>.
            chatRef = FirebaseManager.getDatabase().child("chats").child(FirebaseManager.getUserApp().uid).child(chat.idChat);
            chatListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // An empty snapshot keeps the previous chat object. Otherwise chat is
                    // replaced, so valorateSending reads the latest hasAnswers; iBlocked and
                    // userReported keep the values copied from the intent.
                    if (dataSnapshot.getChildrenCount() > 0) {
                        chat = dataSnapshot.getValue(Chat.class);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            chatRef.addValueEventListener(chatListener);
        }
    }

    private void beginMessagesListening() {
        if (FirebaseManager.getUserApp() != null) {
            // While the conversation is open, any entry under unread_messages/<myUid>/<idChat> is
            // cleared through ChatManager, so messages that arrive during the conversation are
            // marked read at once.
            messagesRef = FirebaseManager.getDatabase().child("unread_messages").child(FirebaseManager.getUserApp().uid).child(chat.idChat);
            msgsListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getChildrenCount() > 0) {
                        ChatManager.removeChatFromUnread(chat.idChat);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            messagesRef.addValueEventListener(msgsListener);
        }
    }

    private void populateRecyclerView() {
        messageRecycler = findViewById(R.id.messageRecyclerView);
        // Tells the RecyclerView that item changes do not change its own size, so it can skip
        // re-measuring itself.
        messageRecycler.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        messageRecycler.setLayoutManager(mLayoutManager);
        Query ref = ChatManager.getMessages(chat.idChat);
        // The layout passed to the constructor is not what gets shown, because onCreateViewHolder
        // inflates its own layout for each view type.
        mAdapter = new FirebaseRecyclerAdapter<Message, RecyclerView.ViewHolder>(Message.class, R.layout.messages_recycler_item_user, RecyclerView.ViewHolder.class, ref) {
            static final int MSG_USER = 0;
            static final int MSG_FRIEND = 1;

            @Override
            public int getItemViewType(int position) {
                Message msg = getItem(position);
                // A message counts as the user's own when idSender matches the current uid; with
                // no signed-in user, every message is drawn as the friend's.
                return (FirebaseManager.getUserApp() != null && msg.idSender.equals(FirebaseManager.getUserApp().uid)) ? MSG_USER : MSG_FRIEND;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                MessageViewHolder holder;
                if (viewType == MSG_USER) {//YO
                    View msgUser = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.messages_recycler_item_user, parent, false);
                    holder = new MessageViewHolder(msgUser);
                } else {//ÉL
                    View msgFriend = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.messages_recycler_item_friend, parent, false);
                    holder = new MessageViewHolder(msgFriend);
                }
                return holder;
            }

            @Override
            protected void populateViewHolder(RecyclerView.ViewHolder viewHolder, final Message message, int position) {
                // The cast holds because onCreateViewHolder returns a MessageViewHolder for both
                // view types.
                final MessageViewHolder vh = (MessageViewHolder) viewHolder;
                vh.getMessage().setText(message.text);
                String date = Utils.getDateForMessage(message.timestamp);
                vh.getTimestamp().setText(date);
                // Returning true consumes the long press, so no other long-click handling runs for
                // the row.
                vh.getmView().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        return true;
                    }
                });
            }
        };
        // Every insertion, including the initial load, scrolls to the last item; for example, with
        // 10 messages it scrolls to position 9.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                messageRecycler.scrollToPosition(mAdapter.getItemCount() - 1);
            }
        });
        messageRecycler.setAdapter(mAdapter);
        messageRecycler.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // When the list's bottom edge moves up, as when the keyboard opens, it scrolls to
                // keep the newest message visible. The count check avoids scrolling to position -1
                // on an empty list.
                if (bottom < oldBottom && mAdapter.getItemCount() > 0) {
                    messageRecycler.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                }
            }
        });
    }

    /**
     * Shows a progress dialog and reads the other user once. Both the success and the cancel
     * callbacks hide the dialog and call initializeComponents, so the screen is set up either way.
     * On cancel, theOtherUser stays null and the UI falls back to placeholders.
     */
    private void getTheUser() {
        showProgressDialog();
        // Stays empty if there is no signed-in user, since then neither branch below runs.
        String otherUserId = "";
        if (FirebaseManager.getUserApp() != null) {
            if (FirebaseManager.getUserApp().uid.equals(chat.idUser1)) {//yo soy user1
                otherUserId = chat.idUser2;
            } else {
                otherUserId = chat.idUser1;
            }
        }

        UserManager.retrieveUserApp(otherUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                hideProgressDialog();
                theOtherUser = dataSnapshot.getValue(UserApp.class);
                initializeComponents();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                hideProgressDialog();
                initializeComponents();
            }
        });
    }

    private void initializeComponents() {
        // The read can finish after the activity has started finishing, and then no views are
        // touched.
        if (instance != null && !instance.isFinishing()) {
            btSend = findViewById(R.id.sendButton);
            etMessage = findViewById(R.id.messageEditText);

            etMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Send is enabled only when the text is non-blank after trimming, so pure
                    // whitespace cannot be sent.
                    if (TextUtils.isEmpty(charSequence.toString().trim()))
                        btSend.setEnabled(false);
                    else
                        btSend.setEnabled(true);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            btSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // A current user with priv_profile -1 gets only the stReportedExplanation
                    // toast. The other user must be loaded and have priv_profile 0 or 1; otherwise
                    // a private-profile toast or a not-loaded toast is shown.
                    if (FirebaseManager.getUserApp() != null && FirebaseManager.getUserApp().priv_profile != -1) {
                        if (theOtherUser != null && (theOtherUser.priv_profile == 0 || theOtherUser.priv_profile == 1)) {
                            // iBlocked is the value from the intent, refused here before any
                            // allowance check.
                            if (iBlocked) {
                                Toast toast = Toast.makeText(instance, R.string.stMessagesBlocked, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else {
                                if (UserManager.isCompletedProfile(FirebaseManager.getUserApp())) {
                                    valorateSending();
                                } else
                                    DialogManager.showBasicDialog(view.getContext(), getString(R.string.stIncompleteProfile), getString(R.string.stIncompleteProfileExp), false, R.drawable.pet_reported, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (DialogManager.getDialogCommon() != null)
                                                DialogManager.getDialogCommon().dismiss();
                                        }
                                    });
                            }
                            // Runs after every attempt in this branch, whether blocked, incomplete
                            // profile, pop-up or sent. valorateSending has already read the text
                            // synchronously by this point, so clearing it here does not affect
                            // what is sent.
                            etMessage.setText("");
                        } else {
                            String result;
                            if (theOtherUser != null)
                                result = getString(R.string.stMessagesPrivateProfile);
                            else
                                result = getString(R.string.stMessagesUserNotLoaded);
                            Toast toast = Toast.makeText(instance, result, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } else
                        Toast.makeText(view.getContext(), R.string.stReportedExplanation, Toast.LENGTH_LONG).show();
                }
            });

            TextView tvTitleToolbar = toolbar.findViewById(R.id.tvToolBarTitle);
            // Falls back to the stUnknown string when the other user could not be loaded.
            tvTitleToolbar.setText(theOtherUser != null ? theOtherUser.username : getString(R.string.stUnknown));
            ImageView ivToolBar = toolbar.findViewById(R.id.ivToolBarImage);

            String picture;
            if (theOtherUser != null)
                picture = theOtherUser.photoUrl;
            else
                picture = null;

            if (picture != null && !TextUtils.isEmpty(picture.trim())) {
                // The image cache key is derived from the URL by EncryptUtils.urlToHashGlide, and
                // the URL itself is passed separately for loading.
                Utils.loadUrlIntoGlide(instance, EncryptUtils.urlToHashGlide(picture), picture, ivToolBar, false);
            } else
                Utils.loadDrawableIntoGlide(instance, "cache_nothing", R.drawable.ic_nothing, ivToolBar);

            // The profile screen reads its user from UserManager, so the user is stored there
            // before ProfileActivity starts.
            ivToolBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (theOtherUser != null) {
                        UserManager.setCurrentProfileUser(theOtherUser);
                        Intent profile = new Intent(instance, ProfileActivity.class);
                        startActivity(profile);
                    } else {
                        Toast toast = Toast.makeText(instance, R.string.stMessagesUserNotLoaded, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });

            ivStatus = findViewById(R.id.ivStatus);
            // Same three-state logic as the realtime listener, with disconnected shown when the
            // user is unknown.
            if (theOtherUser != null) {
                if (theOtherUser.online) {
                    ivStatus.setImageResource(R.drawable.ic_online);
                } else if (Utils.isOffLineTooLong(theOtherUser.lastOnline)) {
                    ivStatus.setImageResource(R.drawable.ic_disconnected);
                } else {
                    ivStatus.setImageResource(R.drawable.ic_just_online);
                }
            } else ivStatus.setImageResource(R.drawable.ic_disconnected);
        }
    }

    /**
     * Decides whether a message goes out, costs one remaining message, or needs the video/share
     * pop-up. The result starts at SHOW_POP_UP, so any path that sets nothing ends in the pop-up.
     */
    private void valorateSending() {
        int result = SHOW_POP_UP;
        if (FirebaseManager.getUserApp() != null) {
            boolean hasMessages = FirebaseManager.getUserApp().remainingMessages > 0;
            int ptsSender;

            // ptsSender uses the same numbering, 1 or 2, that chat.hasAnswers uses in cases 1 and
            // 2 below.
            if (FirebaseManager.getUserApp().uid.equals(chat.idUser1)) //Soy él (user1).
                ptsSender = 1;
            else
                ptsSender = 2;


            // Tracing the cases: 0 sends only when remainingMessages is above 0 and then costs
            // one, otherwise the pop-up is shown. For 1 or 2, a value that differs from ptsSender
            // sends for free. A value equal to ptsSender behaves like case 0; for example, user1
            // with hasAnswers 1 and 0 remaining messages gets the pop-up. 3 always sends for free,
            // and any other value gives the error dialog.
            switch (chat.hasAnswers) {
                case 0:
                        if (hasMessages)
                            result = SEND_MESSAGE_AND_REST;
                        break;
                case 1:
                case 2:
                    if (ptsSender != chat.hasAnswers)
                        result = SEND_MESSAGE;
                    else if (hasMessages)
                        result = SEND_MESSAGE_AND_REST;
                    break;
                case 3:
                    result = SEND_MESSAGE;
                break;
                default:
                    result = SHOW_ERROR;
                    break;
            }

            // Final copies so the error dialog's anonymous listener can include them in the logged
            // exception.
            final int ptsSenderCopy = ptsSender;
            final int chatStatus = chat.hasAnswers;

            if (result == SEND_MESSAGE || result == SEND_MESSAGE_AND_REST) {
                // Sends the editor's current text; the allowance is decremented only after the
                // send call, and only for SEND_MESSAGE_AND_REST.
                ChatManager.sendMessage(chat, etMessage.getText().toString());
                if (result == SEND_MESSAGE_AND_REST)
                    UserManager.restMessages();
            }else if (result == SHOW_ERROR) {
                DialogManager.showBasicDialog(instance, getString(R.string.stError), getString(R.string.stSendError), true, R.drawable.pet_scared, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DialogManager.getDialogCommon() != null)
                            DialogManager.getDialogCommon().dismiss();

                        // The exception with ptsSender and chatStatus is logged to Crashlytics
                        // only when the dialog's accept button is pressed; any other button just
                        // dismisses it.
                        if (v.getId() == R.id.btAccept){
                            Crashlytics.logException(new Exception(String.format(Locale.getDefault(),"MESSAGE ACTIVITY ERROR: ptsSender - %1$d; chatStatus - %2$d", ptsSenderCopy, chatStatus)));
                        }
                    }
                });
            }
            else {
                // Offers ways to earn more messages. Type 0 plays the rewarded ad if it has
                // finished loading and otherwise shows a toast; any other type builds a share
                // dynamic link for the current uid.
                DialogManager.showInvitesVideoDialog(instance, false, muchUsers,new DialogManager.OnDialogEventListener() {
                    @Override
                    public void dialogEvent(int type) {
                        if (type == 0){//Ver video
                                if(mRewardedVideoAd.isLoaded())
                                    mRewardedVideoAd.show();
                                else
                                    Toast.makeText(instance,R.string.stVideoNotLoaded,Toast.LENGTH_LONG).show();
                        } else {//Compartir
                            // The progress dialog is shown before ShareUtils starts building the
                            // dynamic link.
                            showProgressDialog();

                            ShareUtils.prepareDynamicLink(instance, FirebaseManager.getUserApp() != null ? FirebaseManager.getUserApp().uid : "");
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.message, menu);
        // The title is chosen from iBlocked as it was when the menu was created.
        if (iBlocked)
            menu.findItem(R.id.action_block_message).setTitle(R.string.stUnblockMessages);
        else
            menu.findItem(R.id.action_block_message).setTitle(R.string.stBlockMessages);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_block_message) {
            // Blocking needs the chat to have a lastMessage; both the block and the unblock
            // toggles finish the activity afterwards.
            if (chat.lastMessage != null) {
                if (!iBlocked) {
                    ChatManager.blockingMessages(chat, true);
                    finish();
                } else {
                    ChatManager.blockingMessages(chat, false);
                    finish();
                }
            } else
                Toast.makeText(instance, R.string.stCannotBlockMsgs, Toast.LENGTH_LONG).show();
        }

        // The toolbar's up arrow is routed through onBackPressed, which just finishes the
        // activity.
        if (id == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening the conversation clears every notification this app is showing, not just those
        // for this chat.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancelAll();
        // The ad is told about resume and pause only when it was created, which happens only when
        // muchUsers is true.
        if(mRewardedVideoAd!=null)
            mRewardedVideoAd.resume(instance);
    }

    @Override
    protected void onPause() {
        if(mRewardedVideoAd!=null)
            mRewardedVideoAd.pause(instance);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(mRewardedVideoAd!=null)
            mRewardedVideoAd.destroy(instance);
        // cleanup detaches the adapter from its message query. The three listeners are removed
        // below, each only if its Query was created.
        if(mAdapter!=null)
            mAdapter.cleanup();
        if(messagesRef!=null)
            messagesRef.removeEventListener(msgsListener);
        if(chatRef!=null)
            chatRef.removeEventListener(chatListener);
        if(otherUserRef!=null)
            otherUserRef.removeEventListener(otherUserListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Just finishes the activity, so onCreate can call it to close early.
        finish();
    }
}
