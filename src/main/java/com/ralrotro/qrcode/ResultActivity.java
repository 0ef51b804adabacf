/*
 * Shows one scan result taken from the launching intent. It displays the text, a regenerated QR
 * image and a type label, then applies the user's preferences to copy the result, open it, or
 * preload a page title over the network. A one-shot flag in the "scan" preferences decides whether
 * the result is new. If it is, the result is stored in HistoryDatabase and its id is kept in
 * recordId so the delete menu can remove that row. Links in the text are rebuilt as
 * UrlClickableSpan, and link content is routed either to openWeChat or to ResultWebviewActivity
 * through openWebview.
 */
package com.ralrotro.qrcode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dotools.umlibrary.AnalyticsTracker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

public class ResultActivity extends AppCompatActivity {

    private final String logTag = getClass().getSimpleName();
    private int resultSource;
    private String resultContent;
    private TextView resultText;
    private TextView previewText;
    private ImageView resultImage;
    private FloatingActionButton openButton;
    private TextView typeText;
    private TextView timeText;
    private ProgressBar progressBar;
    private Result scanResult;
    private HistoryDatabase historyDb;
    private boolean autoCopy;
    private boolean autoOpen;
    private boolean preloadEnabled;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * True only when loadResult found the one-shot "new_result_flag" set; onCreate then saves the
     * record and shows a timestamp.
     */
    private Boolean newResultFlag;

    Context context = this;
    /**
     * Row id returned by saveRecord. It stays 0 when this activity instance did not insert the
     * result, which makes deleteRecord look the row up by content instead.
     */
    private long recordId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        openButton = findViewById(R.id.buttonOpen);
        resultText = findViewById(R.id.textResult);
        previewText = findViewById(R.id.textPreviewResult);
        typeText = findViewById(R.id.textResultType);
        timeText = findViewById(R.id.textTime);
        progressBar = findViewById(R.id.progressBar);
        resultImage = findViewById(R.id.imageResult);

        newResultFlag = false;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        historyDb = new HistoryDatabase(this);
        // The default preferences must be read before loadResult runs, because loadResult
        // reassigns the preferences field to the "scan" preferences file.
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        preloadEnabled = preferences.getBoolean("preload", false);
        autoOpen = preferences.getBoolean("auto_open", false);
        autoCopy = preferences.getBoolean("auto_copy_clipboard", false);

        // loadResult assigns scanResult, which setTypeIcon, the copy step and the button listener
        // below all use, so it must run first.
        loadResult();
        setTypeIcon();

        if (autoCopy) {
            ClipboardManager clipman = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipman.setText(resultContent);
            Toast.makeText(getApplicationContext(), getString(R.string.toast_copyed), Toast.LENGTH_SHORT).show();
        }

        // loadResult clears the flag as soon as it reads it, so only the first showing of a new
        // result inserts a history row; later showings leave timeText hidden.
        if (newResultFlag) {
            saveRecord();
            // The time shown is taken at the moment of saving, formatted as year/month/day
            // hour:minute:second.
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String scanDate = sDateFormat.format(new Date(System.currentTimeMillis()));
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(scanDate);
        }

        openButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                scanResult.open(ResultActivity.this);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.INSTANCE.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.INSTANCE.onResume(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_result, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_share) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            String textContent = resultContent;
            share.putExtra(Intent.EXTRA_SUBJECT, getApplicationInfo().name);
            share.putExtra(Intent.EXTRA_TEXT, textContent);
            startActivity(Intent.createChooser(share, getString(R.string.string_share)));
            return true;
        }

        // Deletion goes through a confirmation dialog: OK removes the history row and closes the
        // screen, while Cancel only dismisses the dialog.
        if (item.getItemId() == R.id.action_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
            builder.setMessage(R.string.dialog_clear_result_message).setTitle(R.string.dialog_clear_result_title);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    deleteRecord();
                    ResultActivity.this.finish();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.show();
            return true;
        }

        // The up arrow enabled in onCreate just finishes this activity.
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Expects a Result parcelable under the extra key "qrcodekey", then fills the views and runs
     * the preference-driven actions.
     */
    private void loadResult() {

        Intent intent = getIntent();
        scanResult = intent.getParcelableExtra("qrcodekey");
        resultContent = scanResult.getContent();
        resultSource = scanResult.getSource();

        preferences = getSharedPreferences("scan",MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // Reads and immediately clears the one-shot flag; apply() writes the change
        // asynchronously.
        newResultFlag = preferences.getBoolean("new_result_flag",false);
        preferencesEditor.putBoolean("new_result_flag", false);
        preferencesEditor.apply();

        Boolean connected;
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();

        // With no active network a toast is shown and connected stays false, which later blocks
        // the title preload.
        if ((netInfo != null) && netInfo.isConnected()) {
            connected = true;
        } else {
            connected = false;
            Toast.makeText(getApplicationContext(), getString(R.string.toast_no_connection), Toast.LENGTH_SHORT).show();
        }

        Map<String, String> umengValue = new HashMap<>();
        // Prepending an empty string turns a null content into the text "null" instead of putting
        // null into the map.
        umengValue.put("result", ""+resultContent);
        AnalyticsTracker.INSTANCE.onEvent(this, "scan_success", umengValue);
        Properties property = new Properties();
        property.setProperty("result", ""+resultContent);

        resultText.setText(resultContent);
        typeText.setText(getString(R.string.string_type) + getString(scanResult.getTypeNameRes()));


        // createQrBitmap returns null when encoding throws, and the image view then gets no
        // bitmap.
        Bitmap resultImageBitmap = createQrBitmap(resultContent);
        resultImage.setImageBitmap(resultImageBitmap);

        // The title is fetched only when the network is up, the preload preference is on and the
        // type is 1. Both callbacks in fetchPageTitle hide the progress bar again.
        if (connected && preloadEnabled && scanResult.getType() == 1) {
            progressBar.setVisibility(View.VISIBLE);
            fetchPageTitle(resultContent);
        }

        // Auto-open applies to every result type except 5.
        if (autoOpen && scanResult.getType() != 5) {
            scanResult.open(this);
        }

        resultImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // A 12- or 13-digit code such as 123456789012 is sent as a web search query and opened in
        // ResultWebviewActivity.
        if (isNumericCode(resultContent)) {
            String numCodeToWeb = "https://www.sogou.com/web?query=" + resultContent;
            openWebview(numCodeToWeb);
        }

        CharSequence text = resultText.getText();    //先获取到原始的数据源

        if (text instanceof Spannable) {        //如果是可用的类型
            int end = text.length();

            Spannable spannable = (Spannable) text;

            URLSpan[] urlSpans = spannable.getSpans(0, end, URLSpan.class);     //将所有的内部的URLSpan全部获取到
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);      //这里将要重新构建，所以new一个新的SpannableStringBuilder对象
            ssb.clearSpans();   // 将原有的操作清空

            for (URLSpan span : urlSpans) {
                //这里将原来的URLSpan的地方的点击事件清空，重新设置我们的点击事件
                UrlClickableSpan click_span = new UrlClickableSpan(span.getURL());
                //将处理之后的点击对象设置到原来的位置上
                ssb.setSpan(click_span, spannable.getSpanStart(span), spannable.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            resultText.setText(ssb);
            // Once the spans are rebuilt, text containing either host goes to openWeChat;
            // otherwise the whole text is treated as a URL.
            if (resultContent.contains("u.wechat.com") || resultContent.contains("weixin.qq.com")) {
                openWeChat(this);
            } else {
                // String.valueOf drops the spans and leaves the plain result text, which
                // openWebview passes on as the URL to load.
                String weblink = String.valueOf(ssb);
                openWebview(weblink);
            }
        }
    }


    /**
     * Stores content, type and source, and keeps the returned id for deleteRecord.
     */
    private void saveRecord() {
        recordId = historyDb.insertHistory(scanResult.getContent(), scanResult.getType(), scanResult.getSource());
        Log.d(logTag, "SAVE ID:"+String.valueOf(recordId));
    }

    /**
     * Uses the id from this instance's insert when there is one. Otherwise it looks up a row by
     * matching content, where -1 means none was found and only a debug log is written.
     */
    private void deleteRecord() {
        if (recordId != 0) {
            historyDb.deleteHistory(recordId);
        } else {
            int id = historyDb.getIdByItem(resultContent);
            if (id != -1) {
                historyDb.deleteHistory(id);
            } else {
                Log.d(logTag, "delete record error");
            }
        }
    }

    /**
     * Downloads the page using the system's default HTTP user agent and shows its title in
     * previewText; the callbacks update the views.
     */
    private void fetchPageTitle(String contentUrl) {

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(System.getProperty("http.agent"));
        client.get(contentUrl, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                // The first pattern matches a whole title element with its content. The second
                // matches only an opening or closing title tag, so those tags can be stripped from
                // each match.
                String regex = "<\\s*?(title)\\s*?>[\\s\\S]*?</\\s*?(title)\\s*?>";
                String titleRegex = "</?\\s*?(title)\\s*?>";
                String finalString = "";

                Pattern patDoctype = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                Matcher matDoctype = patDoctype.matcher(responseString);
                Pattern patTitle = Pattern.compile(titleRegex, Pattern.CASE_INSENSITIVE);

                // Each match overwrites finalString, so the last title element wins. For example,
                // "<title>Home</title>" leaves "Home", and a page with no title sets the preview
                // to an empty string.
                while (matDoctype.find()) {
                    String sourcedoctype = matDoctype.group();
                    Matcher matTitle = patTitle.matcher(sourcedoctype);
                    finalString = matTitle.replaceAll("");
                }
                previewText.setText(finalString);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {

                // The failure toast appends the HTTP status code to the message, for example 404.
                Toast.makeText(getApplicationContext(), getString(R.string.toast_http_failed) + statusCode, Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);

            }
        });

    }

    /**
     * Chooses the floating button's icon from the result type. Each check compares a single value,
     * so at most one branch applies. Types 5 and 12 share the copy icon, and types with no branch
     * keep the button's existing icon.
     */
    private void setTypeIcon() {

        if (scanResult.getType() == 10) {
            openButton.setImageResource(R.drawable.ic_event_white_24dp);
        }

        if (scanResult.getType() == 3) {
            openButton.setImageResource(R.drawable.ic_contact_white_24dp);
        }

        if (scanResult.getType() == 8) {
            openButton.setImageResource(R.drawable.ic_place_white_24dp);
        }

        if (scanResult.getType() == 6 || scanResult.getType() == 7) {
            openButton.setImageResource(R.drawable.ic_mail_white_24dp);
        }

        if (scanResult.getType() == 4) {
            openButton.setImageResource(R.drawable.ic_phone_white_24dp);
        }

        if (scanResult.getType() == 2) {
            openButton.setImageResource(R.drawable.ic_message_white_24dp);
        }

        if (scanResult.getType() == 5) {
            openButton.setImageResource(R.drawable.ic_copy_white_24dp);
        }

        if (scanResult.getType() == 11) {
            openButton.setImageResource(R.drawable.ic_wifi_white_24dp);
        }

        if (scanResult.getType() == 12) {
            openButton.setImageResource(R.drawable.ic_copy_white_24dp);
        }

    }

    /**
     * Replaces each URLSpan so that a tapped link is handled by this activity: links containing
     * either host go to openWeChat, and everything else opens in ResultWebviewActivity.
     */
    private class UrlClickableSpan extends ClickableSpan {

        private String url;

        public UrlClickableSpan(String url) {
            this.url = url;
        }

        //监听链接的点击事件
        @Override
        public void onClick(View widget) {
            if (url.contains("u.wechat.com") || url.contains("weixin.qq.com")) {
                openWeChat(ResultActivity.this);
            } else {
                openWebview(url);
            }
        }

    }

    /**
     * Passes the URL under the extra key "scanResult", which ResultWebviewActivity reads and
     * loads.
     */
    private void openWebview(String url) {
        Intent intentWebView = new Intent(this, ResultWebviewActivity.class);
        intentWebView.putExtra("scanResult", url);
        startActivity(intentWebView);
    }


    /**
     * Encodes at the lowest error-correction level into a 200 by 200 BitMatrix. It then copies the
     * matrix pixel by pixel, 40,000 setPixel calls, with set bits drawn black. Any exception is
     * printed and null is returned.
     */
    private Bitmap createQrBitmap(String url) {
        Bitmap bitmap = null;
        try {
            Hashtable<EncodeHintType, ErrorCorrectionLevel> hst = new Hashtable<>();
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

            BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 200, 200, hst);

            bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.RGB_565);  //参数一、二是图片宽高
            for (int x = 0; x < 200; x++) {
                for (int y = 0; y < 200; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /* 跳转到微信进行二维码扫描 */
    private void openWeChat(Context mContext) {
        // Shows a hint toast, then launches the package com.tencent.mm with an extra flag. If that
        // package is not installed, the launch intent is null, putExtra throws, and the catch
        // shows a failure toast.
        Toast.makeText(this, "请使用微信扫一扫", Toast.LENGTH_SHORT).show();
        try {
            AnalyticsTracker.INSTANCE.onEvent(mContext, "to_wechat_scan");

            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
            intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
            mContext.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "打开微信失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Accepts only 12 or 13 digits from start to end. For example, "1234567890123" passes, while
     * "12345678901", "12a456789012", null and "" are rejected.
     */
    public static boolean isNumericCode(String strCode) {
        if (TextUtils.isEmpty(strCode) || !strCode.matches("^\\d{12,13}$")) {

            return false;
        }

        return true;
    }
}
