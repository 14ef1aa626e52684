/*
 * Drives the app's activities under Robolectric by clicking their buttons and list rows, then
 * checks which activity each starts, the extras it passes, and that the calling screen finishes.
 * The list and detail screens read the message database the app copies to external storage, so
 * tests change or block that copy to see what the screens then show. The SMS manager's shadow
 * records sent messages; setup clears it and starts AdPlatform as proxy for the banners, and
 * teardown stops the platform. Helpers build screens from the same extras the app passes between
 * them.
 */
package oms.wmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Environment;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import adplatform.AdPlatform;

import com.android.internal.telephony.ISms;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's screens as a user taps through them, from the launcher activity on, with the bundled
 * database. The banners on the list and detail screens talk to the ad platform stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Text of message 8 in that category, long enough to be divided when sent.
	 */
	private static final String LONG_MESSAGE = "遇见你之后，我才知道什么叫做心动。愿意和我一起看每一次日出日落，走过每一个春夏秋冬吗？我会用一生的时间好好照顾你，陪你笑，陪你哭，陪你慢慢变老。";

	private AdPlatform platform;

	@Before
	public void startPlatform() throws Exception {
		platform = AdPlatform.startAsProxy();
		// Clears the last sent message so one recorded by an earlier test cannot pass for this
		// test's.
		sms().clearLastSentTextMessageParams();
	}

	@After
	public void stopPlatform() {
		platform.stop();
	}

	@Test
	public void entryScreenEntersExitsAndShowsAbout() {
		main entry = Robolectric.buildActivity(main.class).setup().get();
		entry.findViewById(R.id.Button03).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("关于短信最流行", shadowOf(about).getTitle());
		assertTrue(shadowOf(about).getMessage().toString().startsWith("版本：V1.1"));

		entry.findViewById(R.id.Button01).performClick();
		// The enter button opens the category menu and finishes the entry screen.
		assertStarted(second.class, entry);

		// A fresh entry screen, since the first has finished.
		main other = Robolectric.buildActivity(main.class).setup().get();
		other.findViewById(R.id.Button02).performClick();
		// The exit button finishes the screen without starting another.
		assertTrue(other.isFinishing());
		assertNull(shadowOf(other).getNextStartedActivity());
	}

	@Test
	public void categoryMenuOpensEachCategoryAtTheTopAndGoesBack() {
		int[] buttons = {R.id.Button01, R.id.Button02, R.id.Button03, R.id.Button04, R.id.Button05};
		for (int button : buttons) {
			// A fresh menu each pass, because each click finishes the one it was made on.
			second menu = Robolectric.buildActivity(second.class).setup().get();
			Button b = menu.findViewById(button);
			b.performClick();
			Intent list = assertStarted(CommList.class, menu);
			// The list gets the button's text as its category and opens at position 0.
			assertEquals(b.getText().toString(), list.getStringExtra("PreCatory"));
			assertEquals("0", list.getStringExtra("strPosition"));
		}
		second menu = Robolectric.buildActivity(second.class).setup().get();
		// The last button goes back to the entry screen.
		menu.findViewById(R.id.Button06).performClick();
		assertStarted(main.class, menu);
	}

	@Test
	public void listShowsTheCategoryFromTheDatabaseCopiedOnFirstUse() {
		CommList list = list("甜蜜心语", "0");
		assertEquals("分类：甜蜜心语", ((TextView) list.findViewById(R.id.TextTitle)).getText().toString());
		ListView rows = list.findViewById(R.id.MyListView);
		assertEquals(2, rows.getCount());
		// Rows are numbered from 1, with the message after the number.
		assertEquals("1) 想你的时候，连空气都是甜的。", rows.getItemAtPosition(0));
		assertTrue(rows.getItemAtPosition(1).toString().startsWith("2) "));

		// The copy on external storage is what later screens read.
		File copy = new File(Environment.getExternalStorageDirectory(), "message/message.db");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Rows with id above 6 in that category are deleted from the copy.
		db.delete("main", "type=? and id>?", new String[] {"甜蜜心语", "6"});
		db.close();
		// The second list shows the changed copy, so the copy is not replaced once made.
		assertEquals(1, ((ListView) list("甜蜜心语", "0").findViewById(R.id.MyListView)).getCount());
	}

	@Test
	public void screensOpenEmptyWhenTheDatabaseCannotBeCopied() throws Exception {
		// A file stands where the database's folder goes, so the folder cannot be made.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "message").createNewFile());
		// A failed copy gives a list with no rows at all, not the placeholder, and an empty detail
		// text.
		assertEquals(0, ((ListView) list("甜蜜心语", "0").findViewById(R.id.MyListView)).getCount());
		assertEquals("", text(detail("9", "1")));
	}

	@Test
	public void tappingARowOpensItsDetailAndBackReturnsToTheMenu() {
		CommList list = list("调侃搞笑", "0");
		ListView rows = list.findViewById(R.id.MyListView);
		// Tapping row index 1 passes strposition2 "2" and PrePosition "1", the row's index.
		rows.performItemClick(null, 1, rows.getItemIdAtPosition(1));
		Intent detail = assertStarted(detail.class, list);
		assertEquals("2", detail.getStringExtra("strposition2"));
		assertEquals("1", detail.getStringExtra("PrePosition"));
		assertEquals("调侃搞笑", detail.getStringExtra("PreCatory"));

		// A fresh list, since the first has finished.
		CommList again = list("调侃搞笑", "0");
		again.findViewById(R.id.BtReturn).performClick();
		assertStarted(second.class, again);
	}

	@Test
	public void emptyCategoryShowsThePlaceholderThatOpensNothing() {
		CommList list = list("没有的分类", "0");
		ListView rows = list.findViewById(R.id.MyListView);
		// An unknown category shows a single placeholder row.
		assertEquals(1, rows.getCount());
		assertEquals("查无记录！", rows.getItemAtPosition(0));
		rows.performItemClick(null, 0, rows.getItemIdAtPosition(0));
		// Tapping the placeholder starts nothing and leaves the list open.
		assertNull(shadowOf(list).getNextStartedActivity());
		assertFalse(list.isFinishing());
	}

	@Test
	public void detailShowsTheMessageAndReturnsToTheSamePlace() {
		detail detail = detail("9", "1");
		assertEquals("我喜欢你，不是一时冲动，而是深思熟虑。", text(detail));
		detail.findViewById(R.id.BtReturn).performClick();
		// Return reopens the list with the category and with PrePosition handed back as
		// strPosition.
		Intent back = assertStarted(CommList.class, detail);
		assertEquals("真情告白", back.getStringExtra("PreCatory"));
		assertEquals("1", back.getStringExtra("strPosition"));
		CommList list = Robolectric.buildActivity(CommList.class, back).setup().get();
		assertEquals("分类：真情告白", ((TextView) list.findViewById(R.id.TextTitle)).getText().toString());
	}

	@Test
	public void sendRefusesABlankNumber() {
		detail detail = detail("1", "0");
		// A number of only spaces counts as blank.
		send(detail, "   ");
		assertEquals("手机号码不能为空！", dialogMessage());
		assertNull(sms().getLastSentTextMessageParams());
	}

	@Test
	public void sendSendsAShortMessageAsOneSms() {
		detail detail = detail("1", "0");
		send(detail, "13800138000");
		assertEquals("发送成功！", dialogMessage());
		ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
		assertEquals("13800138000", sent.getDestinationAddress());
		// The recorded message is the one shown on the detail screen.
		assertEquals(text(detail), sent.getText());
	}

	@Test
	public void sendDividesAMessageLongerThanOneSms() {
		// A phone's SMS service, which dividing a message asks for its subscription.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
				ISms.class.getClassLoader(), new Class<?>[] {ISms.class}, (proxy, method, args) ->
						method.getName().equals("asBinder") ? new Binder()
								: ReflectionHelpers.defaultValueForType(method.getReturnType().getName())));
		detail detail = detail("8", "0");
		assertEquals(LONG_MESSAGE, text(detail));
		send(detail, "13800138000");
		assertEquals("发送成功！", dialogMessage());
		String last = sms().getLastSentTextMessageParams().getText();
		assertNotEquals(LONG_MESSAGE, last);
		// The last part sent is the end of the message, so it was divided.
		assertTrue(LONG_MESSAGE.endsWith(last));
	}

	@Test
	public void sendReportsAFailure() {
		// Sending message id 999 ends in the failure dialog.
		detail detail = detail("999", "0");
		send(detail, "13800138000");
		assertEquals("发送失败！", dialogMessage());
	}

	/**
	 * Checks the next started activity's class and that the calling screen finishes, returning the
	 * intent so its extras can be checked.
	 */
	private static Intent assertStarted(Class<? extends Activity> screen, Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertTrue(from.isFinishing());
		return next;
	}

	private static CommList list(String category, String position) {
		Intent intent = new Intent().putExtra("PreCatory", category).putExtra("strPosition", position);
		return Robolectric.buildActivity(CommList.class, intent).setup().get();
	}

	/**
	 * Every detail screen here is opened in the same category.
	 */
	private static detail detail(String id, String position) {
		Intent intent = new Intent().putExtra("strposition2", id).putExtra("PrePosition", position)
				.putExtra("PreCatory", "真情告白");
		return Robolectric.buildActivity(detail.class, intent).setup().get();
	}

	private static String text(detail detail) {
		return ((TextView) detail.findViewById(R.id.TextView02)).getText().toString();
	}

	private static void send(detail detail, String number) {
		((EditText) detail.findViewById(R.id.EditText01)).setText(number);
		detail.findViewById(R.id.Button04).performClick();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static ShadowSmsManager sms() {
		// Shadow of the default SMS manager, which records what send passes to it.
		return shadowOf(SmsManager.getDefault());
	}
}
