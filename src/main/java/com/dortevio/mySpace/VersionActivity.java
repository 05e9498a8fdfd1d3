/*
 * Version screen. onCreate shows the formatted AppState.appVersion and AppState.latestVersion,
 * wires the home and back buttons, and styles the update button from AppState.versionState.
 * onClick handles only the update button: for state 'S' or 'F' it asks for confirmation, then
 * opens the store listing through a market: URI and finishes the activity.
 */
package com.dortevio.mySpace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the installed version and offers an update through the Play Store when
 * AppState.versionState reports one.
 */
public class VersionActivity extends Activity implements View.OnClickListener {
    Button backButton;
    Button homeButton;
    Button versionButton;
    TextView currentVersionView;
    TextView policyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ver_check);

        TextView view = (TextView) findViewById(R.id.textView1);
        currentVersionView = (TextView) findViewById(R.id.textView2);
        TextView releaseTimeView = (TextView) findViewById(R.id.textView3);
        policyView = (TextView) findViewById(R.id.textView4);
        versionButton = (Button) findViewById(R.id.button_version);

        currentVersionView.setText(AppState.formatVersion(AppState.appVersion));
        // policyView displays the formatted latest version, not policy text.
        policyView.setText(AppState.formatVersion(AppState.latestVersion));

        versionButton.setOnClickListener(this);

        homeButton = (Button) findViewById(R.id.home_private);
        // The home button uses AppState.siteIconId as its background. Finishing after the launch
        // keeps this screen off the back stack.
        homeButton.setBackgroundResource(AppState.siteIconId);
        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), mLockerPrivateActivity.class));
                finish();
            }
        });

        backButton = (Button) findViewById(R.id.btn_previous);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // 현재 최신버전이라는 Summary 표시
        if (AppState.versionState == 'S') { // 업데이트내용이 있음
            versionButton.setEnabled(true);
            versionButton.setText("업데이트");
            versionButton.setTextColor(Color.BLACK);
        } else if (AppState.versionState == 'N') { //현재 최신 버전
            versionButton.setEnabled(false);
            versionButton.setText("최신 버전입니다.");
            versionButton.setTextColor(Color.GRAY);
        } else {
            versionButton.setEnabled(true);
            versionButton.setText("업데이트");
            versionButton.setTextColor(Color.BLACK);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_version:
                // 서버 확인하여 업데이트내용이 있는경우에만 팝업 수행.
                if (AppState.versionState == 'S' || AppState.versionState == 'F') {
                    // 알러트 박스
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                    // 알러트의 메세지 부분
                    alertbox.setMessage("어플리케이션을 업데이트 하시겠습니까? \n 확인버튼 클릭시 Play 스토어로 이동합니다.");
                    // 버튼을 달아준다.
                    alertbox.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        // 확인버튼 눌렀을 경우 이벤트
                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // With no installed app for market: links, nothing opens.
                            intent.setData(Uri.parse("market://details?id=com.dortevio.mySpace"));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            // The activity finishes whether or not the store listing opened.
                            finish();
                        }
                    });

                    alertbox.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Cancel only closes the dialog, and the screen stays open.
                            return;
                        }
                    });
                    alertbox.show();
                }
                break;
        }
    }
}
