/*
 * Turns a decoded code's text and barcode-format ordinal into a type numbered 1 to 12, which picks
 * both a display name and the open button's action. The constructor runs zxing's ResultParser once
 * and keeps the ParsedResult beside the type. open() then casts that result to the class its type
 * implies. Only the text and the format ordinal cross a Parcel; the reading side parses again and
 * arrives at the same type.
 */
package com.ralrotro.qrcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;

/**
 * A scanned code: its content, its barcode format (the ordinal of zxing's BarcodeFormat) and the
 * type that zxing's parser finds in it.
 */
public class Result implements Parcelable {
	/**
	 * Indexed by type minus one, so this order must follow the numbers typeOf returns: the first
	 * entry is type 1, the last type 12.
	 */
	private static final int[] TYPE_NAMES = { R.string.type_url, R.string.type_sms, R.string.type_vcard,
			R.string.type_phone, R.string.type_text, R.string.type_email, R.string.type_matmsg,
			R.string.type_location, R.string.type_weixin_url, R.string.type_vevent, R.string.type_wifi,
			R.string.type_ean };

	private final String content;
	private final int barType;
	/**
	 * Set once in the constructor; open() relies on its runtime class matching the type chosen
	 * from it.
	 */
	private final ParsedResult parsed;
	private final int type;

	public Result(Context context, String content, int barType) {
		this.content = content;
		this.barType = barType;
		this.parsed = parse();
		// typeOf reads content, so content must be assigned before this line.
		this.type = typeOf(parsed);
	}

	private ParsedResult parse() {
		BarcodeFormat[] formats = BarcodeFormat.values();
		// An ordinal outside BarcodeFormat's range gives a null format instead of an exception,
		// and the parser runs without one.
		BarcodeFormat format = barType >= 0 && barType < formats.length ? formats[barType] : null;
		// The format changes the outcome: "6901234567892" read as EAN_13 parses as a product, type
		// 12, while the same digits read as QR_CODE fall through to plain text, type 5.
		return ResultParser.parseResult(new com.google.zxing.Result(content, null, null, format));
	}

	private int typeOf(ParsedResult parsed) {
		switch (parsed.getType()) {
			case URI:
				// A URI whose text contains either of these two hosts gets its own type 9; every
				// other URI is type 1.
				return content.contains("u.wechat.com") || content.contains("weixin.qq.com") ? 9 : 1;
			case SMS:
				return 2;
			case ADDRESSBOOK:
				return 3;
			case TEL:
				return 4;
			case EMAIL_ADDRESS:
				// The parser reports a MATMSG payload as an email address too, so this prefix is
				// what tells type 7 from a mailto type 6.
				return content.startsWith("MATMSG:") ? 7 : 6;
			case GEO:
				return 8;
			case CALENDAR:
				return 10;
			case WIFI:
				return 11;
			case PRODUCT:
			case ISBN:
				return 12;
			// Any parsed type not listed above, such as plain text, becomes 5.
			default:
				return 5;
		}
	}

	public String getContent() {
		return content;
	}

	public int getSource() {
		return barType;
	}

	public int getType() {
		return type;
	}

	public int getTypeNameRes() {
		// typeOf only returns 1 to 12, so the index stays within the array.
		return TYPE_NAMES[type - 1];
	}

	/** The open button's action for this type. */
	public void open(Activity activity) {
		Intent intent;
		// Types 5 and 12 have no case of their own and reach the default branch, which copies the
		// raw content instead of starting an activity.
		switch (type) {
			case 1:
			case 9:
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((URIParsedResult) parsed).getURI()));
				break;
			case 2:
				SMSParsedResult sms = (SMSParsedResult) parsed;
				// Only the first number is used: "smsto:10086:hello" gives the data "smsto:10086",
				// and the body travels in the sms_body extra.
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + sms.getNumbers()[0]));
				intent.putExtra("sms_body", sms.getBody());
				break;
			case 3:
				AddressBookParsedResult card = (AddressBookParsedResult) parsed;
				intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				// first() turns a missing or empty array into "", so a card without names, phones
				// or emails still builds an intent.
				intent.putExtra(ContactsContract.Intents.Insert.NAME, first(card.getNames()));
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, first(card.getPhoneNumbers()));
				intent.putExtra(ContactsContract.Intents.Insert.EMAIL, first(card.getEmails()));
				intent.putExtra(ContactsContract.Intents.Insert.COMPANY, card.getOrg());
				break;
			case 4:
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse(((TelParsedResult) parsed).getTelURI()));
				break;
			case 6:
			case 7:
				EmailAddressParsedResult email = (EmailAddressParsedResult) parsed;
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + first(email.getTos())));
				intent.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
				intent.putExtra(Intent.EXTRA_TEXT, email.getBody());
				break;
			case 8:
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((GeoParsedResult) parsed).getGeoURI()));
				break;
			case 10:
				CalendarParsedResult event = (CalendarParsedResult) parsed;
				intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
				intent.putExtra(CalendarContract.Events.TITLE, event.getSummary());
				intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartTimestamp());
				intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndTimestamp());
				intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
				intent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription());
				break;
			case 11:
				// No network details are passed on; the user only lands on the system Wi-Fi
				// settings.
				intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				break;
			default:
				ClipboardManager clipman = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				clipman.setText(content);
				Toast.makeText(activity, activity.getString(R.string.toast_copyed), Toast.LENGTH_SHORT).show();
				// Returns early so the startActivity call below is skipped for copied content.
				return;
		}
		activity.startActivity(intent);
	}

	/**
	 * Gives the first element, or "" for null or empty input, never null.
	 */
	private static String first(String[] values) {
		return values == null || values.length == 0 ? "" : values[0];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// parsed and type are not written because the constructor derives them again; CREATOR must
		// read in this same order, string then int.
		dest.writeString(content);
		dest.writeInt(barType);
	}

	public static final Creator<Result> CREATOR = new Creator<Result>() {
		@Override
		public Result createFromParcel(Parcel in) {
			// No Context is at hand here, so null is passed; the constructor reads only content
			// and barType.
			return new Result(null, in.readString(), in.readInt());
		}

		@Override
		public Result[] newArray(int size) {
			return new Result[size];
		}
	};
}
