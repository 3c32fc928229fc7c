/*
 * A static help page. It tints the status bar with the massager title colour, sets the title text
 * and closes on the back arrow. It does not extend MsgBaseActivity, so its title bar comes from
 * its own layout.
 */
package com.fendarel.massage.massager.help;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fendarel.massage.R;
import com.fendarel.massage.util.StatusBarUtil;

/**
 * How to use the massager, opened from the massager screen's help button.
 */
public class MassagerHelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_massager_help);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.bg_massage_title));
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.massager_help_head);
        View back = findViewById(R.id.iv_title_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
