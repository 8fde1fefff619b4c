package com.norrerex.uisdk.conversation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.Conversation;
import com.norrerex.apisdk.model.Message;
import com.norrerex.apisdk.server.ChatServer;
import com.norrerex.uisdk.NorrerexUI;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.Utils;
import com.norrerex.uisdk.utils.NorrerexUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The chat screen as u1 uses it: opening a chat and reading it, paging back, sending texts,
 * mentions and quotes, the live state of the other side, and the copy kept for the next opening.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ConversationActivityTest {

    private final List<ActivityController<ConversationActivity>> opened = new ArrayList<>();
    private ConversationActivity screen;
    // The screen the chats are opened from (a list screen of the app).
    private Activity host;

    @Before
    public void signIn() {
        ChatServer.reset();
        Norrerex.initialize(RuntimeEnvironment.getApplication(), "u1");
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void close() {
        // Takes the screens' presenters off the process-wide event handlers.
        for (ActivityController<ConversationActivity> controller : opened) controller.pause().stop().destroy();
        settle();
    }

    @Test
    public void opensAChatAndReadsIt() {
        ChatServer.get().asUser("u2").sendText("u1", "hello");
        ChatServer.get().asUser("u2").sendText("u1", "are you there?");
        Conversation chat = ChatServer.get().getOneToOneConversation("u1", "u2");
        List<String> told = new ArrayList<>();
        NorrerexUtils.getInstance().setOnConversationClickListener(told::add);
        // Opened as a row of the recent chat list opens it.
        ConversationUtils.startConversationActivity(host, chat);
        open();
        // The host's open-chat hook is told the chat's id.
        NorrerexUtils.getInstance().setOnConversationClickListener(null);
        assertEquals(Arrays.asList(chat.getConversationId()), told);
        assertEquals("Tomas Okafor", text(R.id.title));
        assertEquals("Online", text(R.id.sub_title));
        // The separator row sits above the first unread message.
        assertEquals(Arrays.asList("Unread messages", "hello", "are you there?"), rows());
        // Opening the chat read its messages on the server.
        assertEquals(0, ChatServer.get().getConversation("u1", chat.getConversationId()).getNewMessageCount());
    }

    @Test
    public void opensAChatWithAUser() {
        // Opened as a contact row opens it: there is no chat with Leo yet.
        ConversationUtils.startConversationActivity(host, ChatServer.get().getUser("u1", "u4"));
        open();
        assertEquals("Leo Hartmann", text(R.id.title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.message_layout).getVisibility());
        assertEquals("No messages yet", text(R.id.error_message));
        // The first message creates the chat, and Leo has it.
        send("Hi Leo");
        String chatId = ChatServer.get().getOneToOneConversation("u4", "u1").getConversationId();
        assertEquals("Hi Leo", serverMessages("u4", chatId).get(0).getBody());
        assertEquals(View.GONE, screen.findViewById(R.id.message_layout).getVisibility());

        // With a user who has a chat already, its messages are loaded.
        ChatServer.get().asUser("u2").sendText("u1", "hello");
        ConversationUtils.startConversationActivity(host, ChatServer.get().getUser("u1", "u2"));
        open();
        assertEquals(Arrays.asList("Unread messages", "hello"), rows());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void pagesOlderMessagesAtTheTop() {
        for (int i = 0; i < 22; i++) ChatServer.get().asUser("u2").sendText("u1", "m" + i);
        Conversation chat = ChatServer.get().getOneToOneConversation("u1", "u2");
        ChatServer.get().asUser("u1").markRead(chat.getConversationId());
        ConversationUtils.startConversationActivity(host, chat);
        open();
        RecyclerView list = screen.findViewById(R.id.messageRecyclerView);
        // The header entry and the newest 20, the last one on screen.
        assertEquals(21, list.getAdapter().getItemCount());
        assertEquals("m21", rows().get(rows().size() - 1));

        // Scrolling up to the top loads the 2 older ones above them; that was the last page.
        list.scrollBy(0, -100000);
        settle();
        assertEquals(23, list.getAdapter().getItemCount());
        list.scrollBy(0, -100000);
        settle();
        assertEquals(23, list.getAdapter().getItemCount());
        // The day moved up to m0 from m2, the first before.
        assertEquals(Arrays.asList(Utils.getDateOfMessage(screen, System.currentTimeMillis()) + " m0", "m1", "m2"), days().subList(0, 3));
    }

    @Test
    public void sendsAText() {
        ChatServer.get().asUser("u2").sendText("u1", "hi");
        String chatId = openChatWithTomas();
        // Blank text is not sent.
        send("   ");
        assertEquals(1, serverMessages("u2", chatId).size());

        send("  Fish & chips?  ");
        Message seenByTomas = serverMessages("u2", chatId).get(0);
        assertEquals("Fish &amp; chips?", seenByTomas.getBody());
        assertEquals("u1", seenByTomas.getOwnerId());
        assertEquals("Fish & chips?", rows().get(rows().size() - 1));
        assertEquals("", text(R.id.messageEditText));

        // The own bubble stands at the end in the sent colours, Tomas's at the start in the received ones.
        RecyclerView list = screen.findViewById(R.id.messageRecyclerView);
        View mine = lastRow().findViewById(R.id.messageLayout);
        View his = list.getChildAt(list.getChildCount() - 2).findViewById(R.id.messageLayout);
        assertEquals(NorrerexUI.getInstance().getSentMessageBgColor(), ((ColorDrawable) mine.getBackground()).getColor());
        assertEquals(NorrerexUI.getInstance().getReceivedMessageBgColor(), ((ColorDrawable) his.getBackground()).getColor());
        assertTrue(mine.getRight() > his.getRight());
    }

    @Test
    public void rowsShowTheirTimeAndOwnOnesTheirStatus() {
        ChatServer.Device tomas = ChatServer.get().asUser("u2");
        tomas.sendText("u1", "hi");
        String chatId = openChatWithTomas();
        send("one");
        send("two");
        List<Message> stored = serverMessages("u1", chatId);
        RecyclerView list = screen.findViewById(R.id.messageRecyclerView);
        for (int i = 0; i < 3; i++) {
            TextView time = list.getChildAt(list.getChildCount() - 1 - i).findViewById(R.id.time);
            assertTrue(time.isShown());
            assertEquals(Utils.getTimestamp(stored.get(i).getCreatedTimeStamp(), screen), time.getText().toString());
        }
        // The ticks follow Tomas's device: sent, delivered, then read in the theme colour.
        assertEquals(Arrays.asList(R.drawable.pm_ic_status_sent_18dp, R.drawable.pm_ic_status_sent_18dp), ticks());
        tomas.markDelivered(chatId);
        settle();
        assertEquals(Arrays.asList(R.drawable.pm_ic_status_delivered_15dp, R.drawable.pm_ic_status_delivered_15dp), ticks());
        tomas.markRead(chatId);
        settle();
        for (int i = 1; i <= 2; i++) {
            Drawable tick = ((TextView) list.getChildAt(list.getChildCount() - i).findViewById(R.id.time)).getCompoundDrawables()[2];
            assertEquals(screen.getColor(R.color.themeButtonColor), ((PorterDuffColorFilter) tick.getColorFilter()).getColor());
        }
    }

    @Test
    public void theDayStandsAboveTheFirstMessageOfEachDay() throws Exception {
        ChatServer.Device tomas = ChatServer.get().asUser("u2");
        tomas.sendText("u1", "a1");
        Message a2 = tomas.sendText("u1", "a2");
        // The next ones come a day later, and only they are unread.
        Field clock = ChatServer.class.getDeclaredField("lastTime");
        clock.setAccessible(true);
        clock.set(ChatServer.get(), System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
        Message b1 = tomas.sendText("u1", "b1");
        tomas.sendText("u1", "b2");
        ChatServer.get().setStatus("u1", a2.getConversationId(), a2.getId(), 3);
        openChatWithTomas();
        assertEquals(Arrays.asList("a1", "a2", "Unread messages", "b1", "b2"), rows());
        assertEquals(Arrays.asList(Utils.getDateOfMessage(screen, a2.getCreatedTimeStamp()) + " a1", "a2",
                Utils.getDateOfMessage(screen, b1.getCreatedTimeStamp()) + " b1", "b2"), days());
    }

    @Test
    public void mentionsAGroupMember() {
        String groupId = ChatServer.get().asUser("u2").createGroup("Trip", "u1", "u3").getConversationId();
        ConversationUtils.startConversationActivity(host, ChatServer.get().getConversation("u1", groupId));
        open();
        EditText field = screen.findViewById(R.id.messageEditText);
        field.append("Hi @to");
        settle();
        // Only Tomas matches "to"; picking him puts his name in as a mention.
        RecyclerView suggestions = screen.findViewById(R.id.member_suggestion_recycler_view);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        assertEquals(1, suggestions.getAdapter().getItemCount());
        suggestions.getChildAt(0).performClick();
        settle();
        assertEquals("Hi Tomas Okafor ", field.getText().toString());
        assertEquals(View.GONE, suggestions.getVisibility());

        screen.findViewById(R.id.sendButton).performClick();
        settle();
        // Stored with a placeholder and the tagged member, which Priya's device resolves.
        Message stored = serverMessages("u3", groupId).get(0);
        assertEquals("Hi %s ", stored.getBody());
        stored.processBody(ChatServer.get().getConversation("u3", groupId).getMembersListMap());
        assertEquals("Hi Tomas Okafor ", stored.getBody());
        // The sent bubble shows the name as a tappable mention.
        Spanned bubble = (Spanned) ((TextView) lastRow().findViewById(R.id.message)).getText();
        ClickableSpan mention = bubble.getSpans(0, bubble.length(), ClickableSpan.class)[0];
        assertEquals("Tomas Okafor", bubble.subSequence(bubble.getSpanStart(mention), bubble.getSpanEnd(mention)).toString());
    }

    @Test
    public void picksAndDeletesAMentionOfANicknamedMember() {
        ChatServer.get().asUser("u2").setDisplayName("Tomas (Tom)");
        String groupId = ChatServer.get().asUser("u2").createGroup("Trip", "u1", "u3").getConversationId();
        ConversationUtils.startConversationActivity(host, ChatServer.get().getConversation("u1", groupId));
        open();
        EditText field = screen.findViewById(R.id.messageEditText);
        RecyclerView suggestions = screen.findViewById(R.id.member_suggestion_recycler_view);
        field.append("Hi @");
        settle();
        assertEquals(2, suggestions.getAdapter().getItemCount());
        // A tap on a row between the list's change and the next layout is ignored.
        field.append("t");
        suggestions.getChildAt(0).performClick();
        assertEquals("Hi @t", field.getText().toString());
        settle();
        suggestions.getChildAt(0).performClick();
        settle();
        assertEquals("Hi Tomas (Tom) ", field.getText().toString());
        // Deleting into the mention leaves his first name.
        field.getText().delete(field.length() - 2, field.length() - 1);
        assertEquals("Hi Tomas  ", field.getText().toString());
    }

    @Test
    public void quotesAMessage() {
        Message lunch = ChatServer.get().asUser("u2").sendText("u1", "Lunch?");
        String chatId = openChatWithTomas();
        // Long press selects the message; the menu's Quote puts it above the compose bar.
        longPress(lastRow());
        menu("Quote");
        View quote = quotePreview();
        assertEquals(View.VISIBLE, quote.getVisibility());
        assertEquals("Tomas Okafor", ((TextView) quote.findViewById(R.id.quoteHeader)).getText().toString());
        assertEquals("Lunch?", ((TextView) quote.findViewById(R.id.quoteDescription)).getText().toString());

        send("Yes!");
        Message reply = serverMessages("u2", chatId).get(0);
        assertEquals(lunch.getId(), reply.getParentMsgId());
        assertEquals("Lunch?", reply.getQuotedMessageBody());
        assertEquals(View.GONE, quote.getVisibility());
        assertEquals("Lunch?", ((TextView) lastRow().findViewById(R.id.quoteDescription)).getText().toString());
    }

    @Test
    public void followsTheOtherSideLive() {
        ChatServer.get().asUser("u2").sendText("u1", "hi");
        String chatId = openChatWithTomas();
        ChatServer.Device tomas = ChatServer.get().asUser("u2");

        // A new message shows at once and is read, since the chat is on screen.
        tomas.sendText("u1", "still there?");
        settle();
        assertEquals("still there?", rows().get(rows().size() - 1));
        assertEquals(0, ChatServer.get().getConversation("u1", chatId).getNewMessageCount());

        tomas.setTyping(chatId, true);
        settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.typing_indicator).getVisibility());
        assertEquals("Tomas Okafor is typing...", text(R.id.typing_indicator));
        tomas.setTyping(chatId, false);
        settle();
        assertEquals(View.GONE, screen.findViewById(R.id.typing_indicator).getVisibility());

        tomas.setOnline(false);
        settle();
        assertNotEquals("Online", text(R.id.sub_title));
        tomas.setOnline(true);
        settle();
        assertEquals("Online", text(R.id.sub_title));

        // Blocked by Tomas, u1 can't write until he unblocks.
        tomas.block("u1");
        settle();
        assertEquals(View.GONE, screen.findViewById(R.id.sendMessageBlock).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.error_view).getVisibility());
        tomas.unblock("u1");
        settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sendMessageBlock).getVisibility());
    }

    @Test
    public void reopeningShowsTheStoredCopyFirst() throws Exception {
        ChatServer.get().asUser("u2").sendText("u1", "hello");
        openChatWithTomas();
        // Closing the chat stores what it shows.
        opened.remove(0).pause().stop().destroy();
        settle();
        ChatServer.get().asUser("u2").sendText("u1", "news");
        shadowOf(getMainLooper()).idle();

        // The server is slow this time: another thread holds it while the chat opens.
        ConversationUtils.startConversationActivity(host, ChatServer.get().getOneToOneConversation("u1", "u2"));
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (ChatServer.get()) {
                held.countDown();
                pause(1000);
            }
        }).start();
        held.await();
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class,
                shadowOf(host).getNextStartedActivity()).create();
        opened.add(controller);
        screen = controller.get();
        for (int i = 0; i < 50 && !ConversationActivity.IS_CACHE_DATA_SHOWING; i++) shadowOf(getMainLooper()).runOneTask();
        // The stored copy is on screen before the server's page.
        assertTrue(ConversationActivity.IS_CACHE_DATA_SHOWING);
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.messageRecyclerView)).getAdapter().getItemCount());

        controller.start().resume().visible();
        settle();
        assertFalse(ConversationActivity.IS_CACHE_DATA_SHOWING);
        assertEquals(Arrays.asList("hello", "Unread messages", "news"), rows());
    }

    /** Opens the chat with Tomas from the recent chat list and answers its id. */
    private String openChatWithTomas() {
        Conversation chat = ChatServer.get().getOneToOneConversation("u1", "u2");
        ConversationUtils.startConversationActivity(host, chat);
        open();
        return chat.getConversationId();
    }

    /** Builds the screen from the intent the app started last. */
    private void open() {
        // Events of what happened before are delivered first.
        shadowOf(getMainLooper()).idle();
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        opened.add(controller);
        screen = controller.get();
        settle();
    }

    private void send(String text) {
        ((EditText) screen.findViewById(R.id.messageEditText)).setText(text);
        screen.findViewById(R.id.sendButton).performClick();
        settle();
    }

    private void longPress(View row) {
        RecyclerView list = screen.findViewById(R.id.messageRecyclerView);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Picks the toolbar menu's item with the title. */
    private void menu(String title) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        }
        settle();
    }

    /** The quote preview above the compose bar (the rows have views with the same ids). */
    private View quotePreview() {
        ViewGroup column = (ViewGroup) screen.findViewById(R.id.sendMessageBlock).getParent();
        for (int i = 0; ; i++) {
            if (column.getChildAt(i).getId() == R.id.quoteView) return column.getChildAt(i);
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static List<Message> serverMessages(String viewer, String chatId) {
        return ChatServer.get().getMessages(viewer, chatId, new HashMap<>());
    }

    /** The texts of the rows on screen, top to bottom: message bodies and the unread separator. */
    private List<String> rows() {
        List<String> texts = new ArrayList<>();
        RecyclerView list = screen.findViewById(R.id.messageRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView unread = list.getChildAt(i).findViewById(R.id.unread_message_view);
            TextView body = list.getChildAt(i).findViewById(R.id.message);
            if (unread != null && unread.getVisibility() == View.VISIBLE) texts.add(unread.getText().toString());
            else if (body != null && body.isShown()) texts.add(body.getText().toString());
        }
        return texts;
    }

    /** The drawable resources of the own rows' status icons, top to bottom. */
    private List<Integer> ticks() {
        List<Integer> ticks = new ArrayList<>();
        RecyclerView list = screen.findViewById(R.id.messageRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView time = list.getChildAt(i).findViewById(R.id.time);
            Message message = screen.getMessageList().get(list.getChildAdapterPosition(list.getChildAt(i)));
            if ("u1".equals(message.getOwnerId())) ticks.add(shadowOf(time.getCompoundDrawables()[2]).getCreatedFromResId());
        }
        return ticks;
    }

    /** The message rows on screen, top to bottom, each body after the day shown above it, if any. */
    private List<String> days() {
        List<String> days = new ArrayList<>();
        RecyclerView list = screen.findViewById(R.id.messageRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView day = list.getChildAt(i).findViewById(R.id.dateTextView);
            if (day == null) continue;
            String body = ((TextView) list.getChildAt(i).findViewById(R.id.message)).getText().toString();
            days.add(day.isShown() ? day.getText() + " " + body : body);
        }
        return days;
    }

    private View lastRow() {
        RecyclerView list = screen.findViewById(R.id.messageRecyclerView);
        return list.getChildAt(list.getChildCount() - 1);
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the server's answers, the cache threads and the layout passes run. */
    private static void settle() {
        for (int i = 0; i < 8; i++) {
            pause(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
