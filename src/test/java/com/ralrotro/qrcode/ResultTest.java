/*
 * Checks Result's type numbers, the actions its open() takes, the extras those actions carry and
 * its round trip through a Parcel, all against a plain Robolectric Activity. CASES has one row per
 * type plus two extra rows: an ISBN code, and EAN digits read as a QR code, which must stay plain
 * text.
 */
package com.ralrotro.qrcode;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.provider.ContactsContract;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {
	private static final int QR = BarcodeFormat.QR_CODE.ordinal();

	/** Content, format, type, then the open button's intent action and data (null: copied). */
	private static final Object[][] CASES = {
			{ "http://example.com/a", QR, 1, Intent.ACTION_VIEW, "http://example.com/a" },
			{ "smsto:10086:hello", QR, 2, Intent.ACTION_SENDTO, "smsto:10086" },
			{ "BEGIN:VCARD\nN:Li Lei\nTEL:123\nEND:VCARD", QR, 3, Intent.ACTION_INSERT,
					ContactsContract.Contacts.CONTENT_URI.toString() },
			{ "tel:10086", QR, 4, Intent.ACTION_DIAL, "tel:10086" },
			{ "just words", QR, 5, null, null },
			{ "mailto:a@example.com", QR, 6, Intent.ACTION_SENDTO, "mailto:a@example.com" },
			{ "MATMSG:TO:a@example.com;SUB:Hi;BODY:Yo;;", QR, 7, Intent.ACTION_SENDTO, "mailto:a@example.com" },
			{ "geo:39.9,116.3", QR, 8, Intent.ACTION_VIEW, "geo:39.9,116.3" },
			{ "http://weixin.qq.com/r/abc", QR, 9, Intent.ACTION_VIEW, "http://weixin.qq.com/r/abc" },
			{ "BEGIN:VEVENT\nSUMMARY:Meet\nDTSTART:20261215T100000Z\nEND:VEVENT", QR, 10, Intent.ACTION_INSERT,
					"content://com.android.calendar/events" },
			{ "WIFI:S:home;T:WPA;P:secret;;", QR, 11, android.provider.Settings.ACTION_WIFI_SETTINGS, null },
			{ "6901234567892", BarcodeFormat.EAN_13.ordinal(), 12, null, null },
			{ "9787111111113", BarcodeFormat.EAN_13.ordinal(), 12, null, null },
			{ "6901234567892", QR, 5, null, null },
	};

	@Test
	public void typesAndOpenActions() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Reading the next started activity also removes it, so each row sees only the intent its
		// own open() started.
		for (Object[] c : CASES) {
			Result result = new Result(activity, (String) c[0], (Integer) c[1]);
			// The content doubles as the failure message, so a wrong type names the row that
			// failed.
			assertEquals((String) c[0], c[2], result.getType());
			result.open(activity);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			// Types 5 and 12 copy instead of opening, so no activity may have started and the
			// clipboard must hold the content.
			if (c[3] == null) {
				assertNull(intent);
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				assertEquals(c[0], clipboard.getText().toString());
				assertEquals(activity.getString(R.string.toast_copyed), ShadowToast.getTextOfLatestToast());
			} else {
				assertEquals(c[3], intent.getAction());
				assertEquals(c[4], intent.getData() == null ? null : intent.getData().toString());
			}
		}
		// A link with the other special host is type 9 too, named through the ninth entry of
		// TYPE_NAMES.
		assertEquals(R.string.type_weixin_url, new Result(activity, "https://u.wechat.com/x", QR).getTypeNameRes());
	}

	@Test
	public void openCarriesTheFields() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// MATMSG fields reach the mail intent's subject and text extras.
		new Result(activity, "MATMSG:TO:a@example.com;SUB:Hi;BODY:Yo;;", QR).open(activity);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Yo", mail.getStringExtra(Intent.EXTRA_TEXT));
		new Result(activity, "smsto:10086:hello", QR).open(activity);
		assertEquals("hello", shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));
		new Result(activity, "BEGIN:VCARD\nN:Li Lei\nTEL:123\nEND:VCARD", QR).open(activity);
		Intent card = shadowOf(activity).getNextStartedActivity();
		assertEquals("Li Lei", card.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("123", card.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void survivesAParcel() {
		Parcel parcel = Parcel.obtain();
		// A null Context is accepted, just as CREATOR passes it.
		new Result(null, "6901234567892", BarcodeFormat.EAN_13.ordinal()).writeToParcel(parcel, 0);
		// Rewinds the parcel so reading starts at the first written value.
		parcel.setDataPosition(0);
		Result copy = Result.CREATOR.createFromParcel(parcel);
		assertEquals("6901234567892", copy.getContent());
		assertEquals(BarcodeFormat.EAN_13.ordinal(), copy.getSource());
		// The type was never parcelled; it comes out 12 again because the EAN_13 format was kept
		// and the content parsed again.
		assertEquals(12, copy.getType());
	}
}
