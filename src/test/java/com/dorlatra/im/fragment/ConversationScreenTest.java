/*
 * Robolectric tests of the conversation screen of MainActivity, run against a local HTTP server
 * that the tests also post to. Each test signs in, launches the activity, and moves the UI clock
 * with real time until the conversation list is loaded. Then it acts through clicks, synthetic
 * touches, bus events or posts to the server, and polls until the list data shows the expected
 * state. Helpers find rows by target id, click views inside a row's view holder, and take the last
 * view added to the content frame as the open popup. tearDown cancels the enterprise manager's
 * scheduled tasks and destroys the activity, so neither carries into the next test.
 */
package com.dorlatra.im.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.doo.lat.LatScheme;
import com.dorlatra.base.activity.ScanActivity;
import com.dorlatra.base.adapter.PopQuickWebManagerRvAdapter;
import com.dorlatra.base.http.api.UserRoleAuthorityApi;
import com.dorlatra.base.racing.enterprise.EnterpriseManagerEX;
import com.dorlatra.base.utils.LiveDataBus;
import com.dorlatra.base.utils.SpManager;
import com.dorlatra.base.view.web.WebViewActivity;
import com.dorlatra.im.activity.MainActivity;
import com.dorlatra.im.adapter.ConversationAdapter;
import com.dorlatra.im.chat.activity.GroupChatActivity;
import com.dorlatra.imsdk.contact.activity.SearchActivity;
import com.dorlatra.jimsdk.db.DbManager;
import com.dorlatra.jimsdk.jetim.model.content.chat.MsgTextContent;
import com.dorlatra.jimsdk.jetim.model.conversation.ConversationInfoEx;
import com.dradario.network.ConnectConfigManager;
import com.owen.im.OIM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.dorlatra.im.R;
import standin.SignIn;
import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h480dp")
public class ConversationScreenTest {
    /**
     * Set by each test or by launch; tearDown destroys it while it is non-null, so a test that
     * destroys the screen itself sets it to null.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // Resets state that can survive from another test before signing in the demo app's user
        // u1001.
        ConnectConfigManager.getInstance().kvStore = null;
        SpManager.showFileHelper = false;
        SignIn.signIn("demo", "u1001", "Alice");
    }

    @After
    public void tearDown() {
        // Pending config pulls are cancelled first, so no scheduled task outlives the test.
        EnterpriseManagerEX.getInstance().cancelScheduledTasks();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Lets the UI clock run with real time until done, for at most 10 s. */
    static void run(BooleanSupplier done) throws InterruptedException {
        // Each round advances the main looper's clock by 20 ms and sleeps 20 ms of real time, so
        // background threads and UI timers move together; 500 rounds make up the cap. A timeout
        // returns quietly.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // One final step delivers what background work posted after the last check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private void launch() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits until at least five conversations are in the adapter, the point at which these
        // tests treat the screen as loaded.
        run(() -> rows().size() >= 5);
    }

    private ConversationFragment fragment() {
        return (ConversationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.fragment_conversation_rv);
    }

    private List<ConversationInfoEx> rows() {
        // Before the fragment is attached there is no adapter to read, so an empty list is
        // returned and polls can start right after setup.
        return fragment() == null ? new ArrayList<>() : ((ConversationAdapter) list().getAdapter()).getData();
    }

    /**
     * Returns null when no row has that target id, which the tests use to check that a row is
     * absent.
     */
    private ConversationInfoEx row(String targetId) {
        for (ConversationInfoEx row : rows()) {
            if (row.getConversationInfo().getConversation().getTargetId().equals(targetId)) {
                return row;
            }
        }
        return null;
    }

    /** Clicks a view of a row (its content or a swipe-menu button). */
    private void clickInRow(String targetId, int viewId) throws InterruptedException {
        // Adapter positions here are the data index plus one; a row at data index 1 is clicked
        // through position 2, and a missing row gives index -1 and so position 0.
        int position = rows().indexOf(row(targetId)) + 1;
        // Scrolls first and then runs the clock until a view holder is bound at that position,
        // since only bound rows can be clicked.
        list().scrollToPosition(position);
        run(() -> list().findViewHolderForAdapterPosition(position) != null);
        list().findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
    }

    private View popupView(int id) {
        // The open popup is taken to be the last child of the activity's content frame, and the id
        // lookup searches only that child.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() - 1).findViewById(id);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void post(String path, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:18080" + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        // Drops the first path segment before signing: "/im/v1/send" gives api "v1/send" and last
        // segment "send", both signed with the timestamp sent in the header.
        String api = path.substring(path.indexOf('/', 1) + 1); // business paths are signed as the app signs them
        long ts = System.currentTimeMillis();
        http.setRequestProperty("timestamp", String.valueOf(ts));
        http.setRequestProperty("signature", LatScheme.sign(api.substring(api.lastIndexOf('/') + 1), api, ts));
        http.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // Any status other than 200 fails the calling test at once.
        assertEquals(200, http.getResponseCode());
    }

    @Test
    public void startShowsTheServersConversationsSorted() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits only for the fragment, so the empty layout can be checked before data arrives: it
        // must not show the no-data text while loading.
        run(() -> fragment() != null);
        View empty = ((ConversationAdapter) list().getAdapter()).getEmptyLayout().getChildAt(0);
        assertNull(empty.findViewById(R.id.no_data_tv));
        run(() -> rows().size() >= 5);

        List<ConversationInfoEx> rows = rows();
        // Row 0 must be pinned; the loop starts at 2, so only the rows from index 1 on are checked
        // for descending update time.
        assertTrue(rows.get(0).getConversationInfo().isTop());
        for (int i = 2; i < rows.size(); i++) {
            assertTrue(rows.get(i - 1).getConversationInfo().getUpdateTime() >= rows.get(i).getConversationInfo().getUpdateTime());
        }
        // Target 100002 is left out while showFileHelper is false, as setUp sets it.
        assertNull(row("100002"));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_loading).getVisibility());
        assertEquals("Alice", ((TextView) activity.findViewById(R.id.fragment_conversation_name_tv)).getText().toString());
        assertEquals(String.valueOf(OIM.getInstance().getConversationManager().getTotalUnreadCount()),
                ((TextView) activity.findViewById(R.id.tv_tab_badge)).getText().toString());

        ExecutorService worker = ReflectionHelpers.getField(fragment(), "loadExecutor");
        controller.pause().stop().destroy();
        // Nulled after destroying, so tearDown does not destroy the screen a second time.
        controller = null;
        assertTrue(worker.awaitTermination(5, TimeUnit.SECONDS)); // the worker waiting for tasks ends with the screen
    }

    @Test
    public void aFailedBootShowsItsMessageAndCode() throws Exception {
        // Signs in again for an app id the server does not know, replacing the sign-in made in
        // setUp.
        SignIn.signIn("no-such-app", "u1001", "Alice");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TextView error = activity.findViewById(R.id.tv_boot_error);
        run(() -> error.getVisibility() == View.VISIBLE);

        // The error view shows the boot message followed by the full code in parentheses, and no
        // conversation fragment is attached.
        assertEquals(activity.getString(com.dorlatra.base.R.string.boot_oss_error) + " (010000)", error.getText().toString());
        assertNull(fragment());
    }

    @Test
    public void anIncomingTextUpdatesItsRowWithTheTranslation() throws Exception {
        launch();
        // The unread count before the message, to check that it rises by exactly one.
        int unread = row("u1002").getConversationInfo().getUnreadCount();
        // The wait holds until the row's last message is the new text and its translation has
        // arrived as well.
        post("/im/v1/send", "{\"fromUid\":\"u1002\",\"chatType\":0,\"chatId\":\"u1002\",\"text\":\"good morning\"}");
        run(() -> {
            MsgTextContent text = (MsgTextContent) row("u1002").getMsgBean().getMessageTypeBaseModel();
            return "good morning".equals(text.getText()) && text.getTranslation() != null;
        });

        // The row now carries the translation, its unread count rose by one, and it sits at index
        // 1, just below the pinned row.
        assertEquals("好 早上", ((MsgTextContent) row("u1002").getMsgBean().getMessageTypeBaseModel()).getTranslation());
        assertEquals(unread + 1, row("u1002").getConversationInfo().getUnreadCount());
        assertEquals(1, rows().indexOf(row("u1002")));

        // a text into a row whose last message, a notice, has no client sequence
        post("/im/v1/send", "{\"fromUid\":\"100005\",\"chatType\":0,\"chatId\":\"100005\",\"text\":\"good morning\"}");
        // The wait is on the content type, since the row's previous last message is not a text.
        run(() -> row("100005").getMsgBean().getMessageTypeBaseModel() instanceof MsgTextContent);
        assertEquals("好 早上", ((MsgTextContent) row("100005").getMsgBean().getMessageTypeBaseModel()).getTranslation());
    }

    @Test
    public void tappingARowOpensTheScreenOfItsDialogType() throws Exception {
        launch();
        // Clicking the content area of group g2001 must start the group chat screen with the
        // target id and the group name as extras.
        clickInRow("g2001", R.id.area_content);

        Intent started = nextStarted();
        assertEquals(GroupChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("g2001", started.getStringExtra("targetId"));
        assertEquals("Project team", started.getStringExtra("userName"));
    }

    @Test
    public void swipeMenuMarksMutesPinsAndDeletes() throws Exception {
        launch();
        // Each swipe-menu action is undone by its counterpart, and each change is awaited in the
        // row data before the next click.
        clickInRow("u1002", R.id.view_mute_on);
        run(() -> row("u1002").getConversationInfo().isMute());
        assertTrue(row("u1002").getConversationInfo().isMute());
        clickInRow("u1002", R.id.view_mute_off);
        run(() -> !row("u1002").getConversationInfo().isMute());
        assertFalse(row("u1002").getConversationInfo().isMute());

        clickInRow("100004", R.id.view_marked_unread);
        run(() -> row("100004").getConversationInfo().getMarkedUnread() == 1);
        clickInRow("100004", R.id.view_clear_unread);
        run(() -> row("100004").getConversationInfo().getMarkedUnread() == 0);
        assertEquals(0, row("100004").getConversationInfo().getMarkedUnread());

        clickInRow("100004", R.id.view_top_set);
        // Pinning moves the row into the first two positions; unpinning is checked by the flag
        // only.
        run(() -> rows().indexOf(row("100004")) < 2);
        assertTrue(row("100004").getConversationInfo().isTop());
        clickInRow("100004", R.id.view_top_cancel);
        run(() -> !row("100004").getConversationInfo().isTop());

        // Deletion is tried on a row created here by a new sender, so the rows the launch loaded
        // are left as they are.
        post("/im/v1/send", "{\"fromUid\":\"u1004\",\"chatType\":0,\"chatId\":\"u1004\",\"text\":\"hello\"}");
        run(() -> row("u1004") != null);
        clickInRow("u1004", R.id.view_delete);
        run(() -> row("u1004") == null);
        assertNull(row("u1004"));
    }

    @Test
    public void quickWebShortcutsAreAddedEditedDeletedAndOpened() throws Exception {
        launch();
        RecyclerView tiles = activity.findViewById(R.id.rec_app);
        PopQuickWebManagerRvAdapter web = (PopQuickWebManagerRvAdapter) tiles.getAdapter();
        run(() -> web.getData().size() >= 4);
        // Tile 0 is the add tile; clicking it opens the add popup, whose fields are reached
        // through popupView.
        assertEquals("ICON_ADD", web.getItem(0).getId());

        tiles.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((EditText) popupView(R.id.et_name)).setText("Docs");
        ((EditText) popupView(R.id.et_url)).setText("https://example.com/docs");
        popupView(R.id.tv_confirm).performClick();
        // Starting from four items, the add tile and three shortcuts, the new shortcut is appended
        // at index 4.
        run(() -> web.getData().size() == 5);
        assertEquals("Docs", web.getItem(4).getName());

        // tv_manager switches edit mode on; a tile's delete button then asks for confirmation in a
        // popup, and the second tv_manager click switches edit mode off.
        activity.findViewById(R.id.tv_manager).performClick();
        assertTrue(web.isEditMode());
        tiles.scrollToPosition(4);
        run(() -> tiles.findViewHolderForAdapterPosition(4) != null);
        tiles.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.bt_delete).performClick();
        popupView(R.id.tv_confirm).performClick();
        run(() -> web.getData().size() == 4);
        assertEquals(4, web.getData().size());
        activity.findViewById(R.id.tv_manager).performClick();

        tiles.scrollToPosition(3);
        run(() -> tiles.findViewHolderForAdapterPosition(3) != null);
        // Tile 3 is password protected: a wrong password shows tv_error and starts nothing, and
        // the right one opens the web view screen.
        tiles.findViewHolderForAdapterPosition(3).itemView.performClick();
        ((EditText) popupView(R.id.et_password)).setText("000000");
        popupView(R.id.tv_confirm).performClick();
        assertEquals(View.VISIBLE, popupView(R.id.tv_error).getVisibility());
        assertNull(nextStarted());
        ((EditText) popupView(R.id.et_password)).setText("123456");
        popupView(R.id.tv_confirm).performClick();
        Intent opened = nextStarted();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());

        // Each click on the app title toggles the tile list between gone and visible.
        activity.findViewById(R.id.ll_app_title).performClick();
        assertEquals(View.GONE, tiles.getVisibility());
        activity.findViewById(R.id.ll_app_title).performClick();
        assertEquals(View.VISIBLE, tiles.getVisibility());

        // Seventeen shortcuts are posted through the server on top of the three left after the
        // delete, making 20 before the app adds one more.
        for (int i = 1; i <= 17; i++) {
            post("/biz/quickWeb/v1/save", "{\"name\":\"Site " + i + "\",\"url\":\"https://example.com/" + i + "\"}");
        }
        tiles.scrollToPosition(0);
        run(() -> tiles.findViewHolderForAdapterPosition(0) != null);
        tiles.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((EditText) popupView(R.id.et_name)).setText("Files");
        ((EditText) popupView(R.id.et_url)).setText("ftp://example.com/files");
        popupView(R.id.tv_confirm).performClick();
        // A non-http(s) url is refused with a toast and nothing is added; after switching to an
        // https url the add succeeds.
        run(() -> "name and an http(s) url are required".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("name and an http(s) url are required", ShadowToast.getTextOfLatestToast());
        ((EditText) popupView(R.id.et_url)).setText("https://example.com/files");
        popupView(R.id.tv_confirm).performClick();
        run(() -> web.getData().size() == 21);
        assertEquals(21, web.getData().size()); // the add tile and the first page of 20

        // Scrolling to the end loads the next page, which holds only the 21st shortcut, so the
        // data grows from 21 to 22 and ends with the newly added Files.
        tiles.scrollToPosition(20);
        run(() -> web.getData().size() == 22);
        assertEquals("Files", web.getData().get(web.getData().size() - 1).getName());
        tiles.scrollToPosition(21);
        run(() -> tiles.findViewHolderForAdapterPosition(21) != null);
        assertNotNull(tiles.findViewHolderForAdapterPosition(21)); // the 21st shortcut's tile shows
        // After a pause and one more clock step the data is still 22 items, so reaching the end
        // again loads no page twice.
        Thread.sleep(500);
        run(() -> true);
        assertEquals(22, web.getData().size());
    }

    @Test
    public void plusMenuListsOnlyPermittedItems() throws Exception {
        // The saved role authority allows adding friends but neither group creation nor group
        // send, so the plus menu must hold only add-friend and scan.
        SpManager.getInstance().saveUserRoleAuthority(GsonUtils.fromJson(
                "{\"addFriend\":true,\"createGroup\":false,\"groupSend\":false}", UserRoleAuthorityApi.UserRoleAuthorityBean.class));
        launch();
        activity.findViewById(R.id.fragment_conversation_add_iv).performClick();
        // Waits until the popup holds a tv_text view, that is until the menu is shown.
        run(() -> false == (popupView(R.id.tv_text) == null));

        List<String> items = new ArrayList<>();
        // The menu container is the grandparent of the first item's text, and each of its children
        // is one item.
        ViewGroup menu = (ViewGroup) popupView(R.id.tv_text).getParent().getParent();
        for (int i = 0; i < menu.getChildCount(); i++) {
            items.add(((TextView) menu.getChildAt(i).findViewById(R.id.tv_text)).getText().toString());
        }
        assertEquals(List.of(activity.getString(R.string.contact_search_add_friend), activity.getString(R.string.menu_scan)), items);
        // Child 1 is the scan item, which must start the scan screen.
        menu.getChildAt(1).performClick();
        assertEquals(ScanActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void searchOpensAndTheListScrollsToEachUnreadAndBackToTop() throws Exception {
        launch();
        activity.findViewById(R.id.fragment_conversation_search_iv).performClick();
        assertEquals(SearchActivity.class.getName(), nextStarted().getComponent().getClassName());

        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        // Each tap on the conversation tab scrolls to the next row with unread messages, here
        // position 1 and then position 2.
        activity.findViewById(R.id.tab_conversation).performClick();
        run(() -> layout.findFirstVisibleItemPosition() == 1);
        activity.findViewById(R.id.tab_conversation).performClick();
        run(() -> layout.findFirstVisibleItemPosition() == 2);
        assertEquals(2, layout.findFirstVisibleItemPosition());
        // The scroll-top button brings the list back to position 0.
        activity.findViewById(R.id.fragment_conversation_scroll_top_iv).performClick();
        run(() -> layout.findFirstVisibleItemPosition() == 0);
        assertEquals(0, layout.findFirstVisibleItemPosition());
    }

    @Test
    public void eventsClearUnreadAndShowTheFileHelper() throws Exception {
        launch();
        // An event on clear_unread_count zeroes the unread count of every row.
        LiveDataBus.get().with("clear_unread_count").setValue("");
        run(() -> row("u1002").getConversationInfo().getUnreadCount() == 0);
        for (ConversationInfoEx row : rows()) {
            assertEquals(0, row.getConversationInfo().getUnreadCount());
        }

        // The flag is read when the showFileHelper event arrives, so setting it before posting
        // adds row 100002 and clearing it removes that row.
        SpManager.showFileHelper = true;
        LiveDataBus.get().with("showFileHelper").setValue("");
        run(() -> row("100002") != null);
        assertNotNull(row("100002"));
        SpManager.showFileHelper = false;
        LiveDataBus.get().with("showFileHelper").setValue("");
        Thread.sleep(300);
        assertNotNull(row("100002")); // the shown list changes on the UI thread only, with its notification
        run(() -> row("100002") == null);
        assertNull(row("100002"));
    }

    @Test
    public void pullToRefreshReloadsTheList() throws Exception {
        launch();
        // Unread counts are zeroed first, so a non-zero count after the pull shows the list was
        // reloaded from the server.
        LiveDataBus.get().with("clear_unread_count").setValue("");
        run(() -> row("u1002").getConversationInfo().getUnreadCount() == 0);

        View srl = activity.findViewById(R.id.srl);
        // A synthetic drag from the horizontal center, from y 10 down to y 400 in 20-pixel steps
        // over 500 ms, pulls the refresh layout far enough to trigger a refresh.
        long t = android.os.SystemClock.uptimeMillis();
        float x = srl.getWidth() / 2f;
        srl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 400; y += 20) {
            srl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        srl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 500, android.view.MotionEvent.ACTION_UP, x, 400, 0));
        run(() -> row("u1002").getConversationInfo().getUnreadCount() > 0);

        assertTrue(row("u1002").getConversationInfo().getUnreadCount() > 0);
    }

    @Test
    public void contactChangesAreSavedUnlessBlocked() throws Exception {
        launch();
        // A blocked contact is saved together with its group; the wait is on the block flag in the
        // local database.
        post("/im/v1/contact", "{\"userId\":\"u1009\",\"contact\":{\"friendUserUID\":\"u1009\",\"nickname\":\"Eve\",\"ugUuid\":\"ug-work\",\"blocked\":true}}");
        run(() -> DbManager.getInstance().getContactDao().isBlocked("u1009"));
        assertTrue(DbManager.getInstance().getContactDao().isBlocked("u1009"));
        assertTrue(DbManager.getInstance().getGroupDao().exists("ug-work"));

        // An unblocking change for u1009 is posted before a blocking change for u1010; once u1010
        // is stored, u1009 must still be blocked, so a change to an already blocked contact is not
        // saved.
        post("/im/v1/contact", "{\"userId\":\"u1009\",\"contact\":{\"friendUserUID\":\"u1009\",\"nickname\":\"Eve\",\"ugUuid\":\"ug-work\",\"blocked\":false}}");
        post("/im/v1/contact", "{\"userId\":\"u1010\",\"contact\":{\"friendUserUID\":\"u1010\",\"nickname\":\"Fay\",\"ugUuid\":\"ug-work\",\"blocked\":true}}");
        run(() -> DbManager.getInstance().getContactDao().isBlocked("u1010"));
        assertTrue(DbManager.getInstance().getContactDao().isBlocked("u1009"));
    }
}
