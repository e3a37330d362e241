package com.zalvoria.simpletorch.home;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.zalvoria.simpletorch.notifycation.NotifycationService;
import com.zalvoria.torch.R;
import com.umeng.analytics.MobclickAgent;

public class SettingActivity extends Activity implements View.OnClickListener{

    int nNotifyCation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getConfig();
		setContentView(R.layout.activity_setting);
		
		findViewById(R.id.set_btn_shark).setOnClickListener(this);
		
		if(nNotifyCation == 1){
			findViewById(R.id.set_btn_shark).setBackgroundResource(R.drawable.btn_open);
		}
		else{
			findViewById(R.id.set_btn_shark).setBackgroundResource(R.drawable.btn_close);
		}

    }
    
    //友盟
    @Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_btn_shark:
			if(nNotifyCation == 1){
				nNotifyCation = 0;
			}
			else{
				nNotifyCation = 1;
			}
			if(nNotifyCation == 1){
				findViewById(R.id.set_btn_shark).setBackgroundResource(R.drawable.btn_open);
				MobclickAgent.onEvent(this, "notice_open");
			}
			else{
				findViewById(R.id.set_btn_shark).setBackgroundResource(R.drawable.btn_close);
				MobclickAgent.onEvent(this, "notice_close");
			}
			setConfig();
			Intent notifycation = new Intent(SettingActivity.this,
					NotifycationService.class);
			Bundle bundle = new Bundle();
			bundle.putString("netConnectChange", "change");
			notifycation.putExtras(bundle);
			startService(notifycation);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			bRet = true;
		}
		else{
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}

	private void getConfig(){
		SharedPreferences settings = getSharedPreferences(
				getClass().getName(), MODE_PRIVATE);
		nNotifyCation = settings.getInt("notifycation", 1);
    }

    private void setConfig(){
	    SharedPreferences settings = getSharedPreferences(
				getClass().getName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("notifycation", nNotifyCation);
		editor.commit();
	}
}
