package com.zalvoria.simpletorch.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zalvoria.simpletorch.light.Light;
import com.zalvoria.simpletorch.notifycation.NotifycationService;
import com.zalvoria.torch.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;

public class HomeActivity extends Activity {

    private static final long QUIT_INTERVAL = 2000;

    private long mLastPressBackTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

		/*Umeng*/
		UmengUpdateAgent.update(this);

		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.enable();
		mPushAgent.setPushIntentServiceClass(MyPushIntentService.class);

        //开启后台服务
        startService(new Intent(this, NotifycationService.class));

        HomeUI.init(this);
        switchTorch(null);
    }

    @Override
    public void onBackPressed() {
        if ((System.currentTimeMillis() - mLastPressBackTime) > QUIT_INTERVAL) {
            Toast.makeText(this, R.string.more_press, Toast.LENGTH_SHORT).show();
            mLastPressBackTime = System.currentTimeMillis();
        } else {
            Light.turnOff(getApplicationContext());
            resetNotifycation();
            finish();
        }
    }

    public void switchTorch(View v) {
        Light.switchTorch(getApplicationContext());
        resetNotifycation();

        if (Light.sIsOpen) {
            HomeUI.on();
        } else {
            HomeUI.off();
        }
    }

    public void switchSetting(View v) {
        startActivity(new Intent(this, SettingActivity.class));
    }

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if(Light.sIsOpen == false){
            Light.stopLightService() ;
            resetNotifycation();
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
    }
	
	private void resetNotifycation() {
		Intent notifycation = new Intent(HomeActivity.this,
				NotifycationService.class);
		Bundle bundle = new Bundle();
		bundle.putString("netConnectChange", "change");
		notifycation.putExtras(bundle);
		startService(notifycation);
	}

}
