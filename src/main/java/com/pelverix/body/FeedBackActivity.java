/*
 * Shows a feedback form. The back button closes the screen without sending anything. The submit
 * button checks the text, then sends it as an analytics event named "feedback" and closes the
 * screen. Resume and pause are reported to AnalyticsAgent so the screen's visible time is tracked.
 */
package com.pelverix.body;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dotools.analytics.core.AnalyticsAgent;

import java.util.HashMap;
import java.util.Map;

public class FeedBackActivity extends Activity {
    private ImageView backButton;
    private TextView submitView;
    private EditText feedbackInput;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        backButton = findViewById(R.id.feed_back_back);
        submitView = findViewById(R.id.feedback_sub);
        feedbackInput = findViewById(R.id.feedback_edit);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only ASCII spaces are removed for this check, so "   " is rejected but text made
                // only of tabs or newlines counts as content. For example, " a " becomes "a",
                // which is not empty, so it is sent.
                if (!feedbackInput.getText().toString().replace(" ", "").equals("")) {
                    // Turned off so that a second tap before finish() takes effect cannot send the
                    // same event twice.
                    submitView.setEnabled(false);
                    Map<String, String> eventParams = new HashMap<>();
                    // The text is sent exactly as typed, not the copy with spaces removed.
                    eventParams.put("feedback", String.valueOf(feedbackInput.getText()));
                    AnalyticsAgent.onEvent(getApplicationContext(), "feedback", eventParams);
                    Toast.makeText(FeedBackActivity.this, "感谢反馈", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(FeedBackActivity.this, "请填写意见", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Matches the onPause report below, so each visible span is counted.
        AnalyticsAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsAgent.onPause(this);
    }
}
