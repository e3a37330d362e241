package com.zalvoria.simpletorch.home;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zalvoria.torch.R;

public class HomeUI {

    public static ImageView sLightImage;
    public static ImageButton sSwitchButton;

    public static void init(Activity activity) {
        sLightImage = (ImageView) activity.findViewById(R.id.img_light);
        sSwitchButton = (ImageButton) activity.findViewById(R.id.btn_switch);
    }

    public static void off() {
        sLightImage.setVisibility(View.INVISIBLE);
        sSwitchButton.setBackgroundResource(R.drawable.off);
    }

    public static void on() {
        sLightImage.setVisibility(View.VISIBLE);
        sSwitchButton.setBackgroundResource(R.drawable.on);
    }
}
