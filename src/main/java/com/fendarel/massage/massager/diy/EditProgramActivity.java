/*
 * Shows a program passed in the "DIY_BEAN" serializable extra and runs it through
 * DiyProgramActivity.use. initData reads the bean in onCreate, before any tap can reach the button
 * listener set in initView, so the listener sees the loaded bean.
 */
package com.fendarel.massage.massager.diy;

import android.view.View;
import android.widget.TextView;

import com.fendarel.massage.R;
import com.fendarel.massage.massager.base.MsgBaseActivity;
import com.fendarel.massage.massager.model.DIYProgramBean;

/**
 * A DIY program from the hot list ("TYPE" 4, "DIY_BEAN"): its name, position and steps, and a
 * button that uses it on the massager.
 */
public class EditProgramActivity extends MsgBaseActivity {
    private DIYProgramBean bean;

    @Override
    public int getLayoutId() {
        return R.layout.activity_edit_program;
    }

    @Override
    protected String setTitle() {
        return getResources().getString(R.string.title_diy);
    }

    @Override
    protected void onRightClick() {

    }

    @Override
    protected String setRightTitle() {
        return null;
    }

    @Override
    protected void initView() {
        findViewById(R.id.tv_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiyProgramActivity.use(mContext, bean);
            }
        });
    }

    @Override
    protected void initData() {
        bean = (DIYProgramBean) getIntent().getSerializableExtra("DIY_BEAN");
        ((TextView) findViewById(R.id.tv_program_name)).setText(bean.getName());
        // buwei holds a decimal position number 1..10. For example, "3" picks POSITION_NAMES[2].
        int pos = Integer.parseInt(bean.getBuwei());
        ((TextView) findViewById(R.id.tv_position)).setText(getResources().getString(DiyProgramActivity.POSITION_NAMES[pos - 1]));
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < bean.getInfos().size(); i++) {
            DIYProgramBean.Info info = bean.getInfos().get(i);
            // Each line is formatted from diy_step with the 1-based step number, the mode and the
            // minutes. The trim below drops the final newline.
            steps.append(getResources().getString(R.string.diy_step, i + 1, info.getMode(), info.getMin())).append('\n');
        }
        ((TextView) findViewById(R.id.tv_steps)).setText(steps.toString().trim());
    }
}
