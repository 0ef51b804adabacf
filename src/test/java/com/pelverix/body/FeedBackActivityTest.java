/*
 * Drives FeedBackActivity under Robolectric. Submitted text must be logged as an analytics event,
 * answered with a thanks toast, and then close the screen. Text made only of spaces must be
 * refused with a different toast, and the screen stays open until its back view is clicked. Events
 * are observed through ShadowLog under the AnalyticsAgent tag.
 */
package com.pelverix.body;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

	/**
	 * True if any line under that tag starts with the feedback event prefix, whatever its payload.
	 */
	private static boolean sent() {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsAgent")) {
			if (item.msg.startsWith("event feedback")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void textIsSentAndTheScreenCloses() {
		FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.feedback_edit)).setText(" scans fast ");
		activity.findViewById(R.id.feedback_sub).performClick();
		// The payload keeps its surrounding spaces, although text of spaces alone is refused in
		// the next test.
		assertTrue(ShadowLog.getLogsForTag("AnalyticsAgent").stream()
				.anyMatch(item -> item.msg.equals("event feedback {feedback= scans fast }")));
		assertEquals("感谢反馈", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void blankTextIsRefusedAndBackCloses() {
		FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.feedback_edit)).setText("   ");
		activity.findViewById(R.id.feedback_sub).performClick();
		assertFalse(sent());
		assertEquals("请填写意见", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.feed_back_back).performClick();
		assertTrue(activity.isFinishing());
	}
}
