/*
 * Hosts a WebView for the app's site. After the user agrees in a first-run consent dialog, it
 * reads the device's line number and POSTs it to the server as the form field mytel. Consent is
 * kept in private preferences under "key": the yes path stores "confirm", sets up the WebView and
 * asks for phone permissions, and later launches skip the dialog. requestPermission reaches
 * postLineNumber either directly or through onRequestPermissionsResult. postLineNumber is the only
 * place a page is loaded, so nothing loads until a phone permission is granted. The back key steps
 * through WebView history before the exit confirmation appears.
 */
package priletix.co.kr.ism;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.net.URLEncoder;

public class MainActivity extends AppCompatActivity {

    private WebView Webview;
    /**
     * Holds the last number read; it stays empty until postLineNumber runs.
     */
    String mytel= "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d("mytel값1",String.valueOf(mytel));
        final SharedPreferences pref = getSharedPreferences("Preferences name",MODE_PRIVATE);
        // "default value" comes back while nothing has been stored, which means the user has not
        // yet agreed.
        String val = pref.getString("key","default value");
        if(val == "default value")
        {
            AlertDialog.Builder alert = new AlertDialog.Builder( this,android.R.style.Theme_DeviceDefault_Light_Dialog);
            alert.setMessage("사용자 식별을 위해 고객님의 번호제공에 동의하시겠습니까?").setTitle("사용자정보제공 동의알람")
                    .setPositiveButton("예",  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Inflates the layout again, replacing the views set in onCreate.
                            setContentView(R.layout.activity_main);
                            Webview = findViewById(R.id.Webview);
                            Webview.getSettings().setJavaScriptEnabled(true);      //자바스크립트실행가능
                            Webview.getSettings().setBuiltInZoomControls(true);    //돋보기 표시기능
                            Webview.getSettings().setSupportZoom(true);            //줌 표시기능
                            Webview.getSettings().setDisplayZoomControls(false);
                            Webview.getSettings().setDomStorageEnabled(true);
                            Webview.setWebViewClient(new MyWebViewClient());       //클라이언트 정의
                            Webview.setWebChromeClient(new WebChromeClient());     //웹크롬정의
                            // Only this first-consent path sets the mixed-content mode; later
                            // launches keep the WebView's default.
                            Webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                            SharedPreferences pref = getSharedPreferences("Preferences name",MODE_PRIVATE);
                            // commit writes synchronously, so the consent flag is saved before the
                            // permission prompt appears.
                            pref.edit().putString("key","confirm").commit();
                            requestPermission();
                        }
                    })
                    .setNeutralButton("아니오", new DialogInterface.OnClickListener() {
                        // Closes the activity without storing anything, so the dialog comes back
                        // on the next launch.
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)        // 뒤로 버튼 클릭시 취소 불가 설정
                    .show();
        }
        else{
            Webview = findViewById(R.id.Webview);
            Webview.getSettings().setJavaScriptEnabled(true);      //자바스크립트실행가능
            Webview.getSettings().setBuiltInZoomControls(true);    //돋보기 표시기능
            Webview.getSettings().setSupportZoom(true);            //줌 표시기능
            Webview.getSettings().setDisplayZoomControls(false);
            Webview.getSettings().setDomStorageEnabled(true);
            Webview.setWebViewClient(new MyWebViewClient());       //클라이언트 정의
            Webview.setWebChromeClient(new WebChromeClient());     //웹크롬정의
            requestPermission();
        }
    }



    @Override               //뒤로가기버튼관련정의
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous page while the WebView has history; otherwise the event
        // reaches onBackPressed and its exit dialog.
        if( (keyCode == KeyEvent.KEYCODE_BACK) && Webview.canGoBack()) {
            Webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {          //앱종료
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.alert))
                .setMessage(getResources().getString(R.string.confirm_exit))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    private class MyWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This custom scheme is handed to an external app. When no app can handle it, the
            // store listing for that app is opened instead.
            if( url != null && url.startsWith("naversearchapp://")) {
                try {           //네이버통합검색어플실행시 마켓으로빠지는현상정의
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.nhn.android.search")));
                }
                return true;
            }
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            if(url.startsWith("tel:")) {        //tel : 이면 url 바로 호출
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            // Returning false lets the WebView load every other URL itself.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (url != null && url.equals("http://app-server.example/mobile/customer/main/")) {
            }
            else if(url != null && url.equals("http://app-server.example/mobile/staff/main/")){
            }
        }
    }
           //앱종료
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Webview stays null if the user closed the consent dialog with the neutral button.
        if (Webview != null) clearApplicationCache();
    }


    private void clearApplicationCache() {
        Webview.clearHistory();
        // true also removes the cache files on disk, not only the in-memory cache.
        Webview.clearCache(true);
        Webview.clearView();
    }


    private void requestPermission() {

        // The number is posted straight away only when both permissions are already held;
        // otherwise both are requested.
        if (PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.READ_PHONE_STATE) &&
                PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS)){
            postLineNumber();
        } else {
            String[] permissions = new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS};
            // The request code is not checked in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions, 123);
        }
    }

    //권한 얻기 완료시 호출 되는 함수
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Posts at the first granted phone permission and then stops, so the number is posted once
        // even when both are granted.
        for(int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (permission.equals(Manifest.permission.READ_PHONE_STATE) || permission.equals(Manifest.permission.READ_PHONE_NUMBERS)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    postLineNumber();
                    break;
                }
            }
        }
    }



    private void postLineNumber() {

        TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Returns only when both permissions are denied; either one alone lets the lookup go
        // ahead.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
             return;
        }
        else{
           // The line number can be null or empty on devices that do not expose it; null is turned
           // into an empty string below.
           mytel = tMgr.getLine1Number();              //스마트폰 내 설정된 번호얻기
            if(mytel==null){
                mytel ="";
            }
            //url 전송시 문자열 형식을 위한 checker
            mytel = mytel.replace("-", "");
            mytel.replace("82", "0");
            mytel.replace("+82","0");
            Log.d("mytel값2",String.valueOf(mytel));
            // For example, "+82-10-1234-5678" loses its dashes and becomes "+821012345678", then
            // "01012345678", which is posted to the index page; other numbers go to the base path
            // unchanged.
            if(mytel.startsWith("+82")){
                mytel = mytel.replace("+82","0");
                try {
                    Log.d("mytel값3",String.valueOf(mytel));
                    String postData = "mytel=" + URLEncoder.encode(mytel, "utf-8");            // webview 로 넘기기위한 mytel 형식지정
                    Webview.postUrl("https://app-server.example:40008/mobile/index.asp", postData.getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else{
                try {
                    // URL encoding keeps characters such as '+' intact in the form body, so a
                    // number like "+1555…" arrives as %2B1555….
                    String postData ="mytel="+URLEncoder.encode(mytel,"UTF-8");     //mytel 형식 지정
                    Webview.postUrl("https://app-server.example:40008/mobile/", postData.getBytes());
                    Log.d("mytel값4",String.valueOf(mytel));
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

}
