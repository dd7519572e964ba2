/*
 * An Activity that starts the SDK's check in onCreate and releases it in onDestroy, counting
 * completions so the tests can assert on them.
 */
package com.baidu.soleagencysdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.soleagencysdk.api.CheckCompletion;
import com.baidu.soleagencysdk.api.SoleAgencySDK;

/**
 * An app's Activity as SoleAgencySDK's class comment tells it to be written.
 */
public class ExampleActivity extends Activity {

    /**
     * Incremented on each checkDidComplete. The tests expect 0 while the assistant is missing and
     * 1 after its install broadcast.
     */
    public int completions = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 判断是否安装了百度手机助手、若未安装会提示安装，直到安装了为止
        SoleAgencySDK.startToCheckShouzhu(this, new CheckCompletion() {
            @Override
            public void checkDidComplete() {
                completions++;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The SDK is told before super.onDestroy runs. CheckTest expects the dialog to be
        // dismissed after destroy.
        SoleAgencySDK.onDestryActivity(this);
        super.onDestroy();
    }
}
