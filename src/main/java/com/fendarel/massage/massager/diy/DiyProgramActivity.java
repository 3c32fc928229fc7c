/*
 * Collects a program from its form and hands it to the massager. initView fills the position
 * spinner and wires the add-step and use buttons, initData adds the first step row, and onUse
 * reads every row back into a DIYProgramBean. use posts the bean as a sticky event, marks a
 * program as selected in MyApplication and opens MassagerActivity. EditProgramActivity takes this
 * same path.
 */
package com.fendarel.massage.massager.diy;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.fendarel.massage.MyApplication;
import com.fendarel.massage.R;
import com.fendarel.massage.massager.MassagerActivity;
import com.fendarel.massage.massager.base.MsgBaseActivity;
import com.fendarel.massage.massager.model.DIYProgramBean;
import com.fendarel.massage.util.EventType;
import com.fendarel.massage.util.eventbus.EventBusEvent;
import com.fendarel.massage.util.eventbus.EventBusUtil;

import fenrolix.com.taxilibrary.utils.basic.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Composes a DIY program: a position, one or more steps (waveform mode and minutes) and a name,
 * then uses it on the massager.
 */
public class DiyProgramActivity extends MsgBaseActivity {
    /** Names of the positions by number 1..10 (index number - 1). */
    static final int[] POSITION_NAMES = {R.string.position_jing, R.string.position_zhou,
            R.string.position_jian, R.string.position_xi, R.string.position_yao, R.string.position_tun,
            R.string.position_datui, R.string.position_xiaotui, R.string.position_geda,
            R.string.position_huai};
    /**
     * The waveform spinner offers 1..MODES, the range the step frame's mode byte takes.
     */
    private static final int MODES = 8;

    private EditText etName;
    private Spinner spPosition;
    private LinearLayout llSteps;

    @Override
    public int getLayoutId() {
        return R.layout.activity_diy_program;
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
        etName = findViewById(R.id.et_name);
        spPosition = findViewById(R.id.sp_position);
        llSteps = findViewById(R.id.ll_steps);
        List<String> names = new ArrayList<>();
        for (int id : POSITION_NAMES) {
            names.add(getResources().getString(id));
        }
        // The spinner position is 0-based, so onUse adds 1 to it to get the position number 1..10
        // stored in buwei.
        spPosition.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        findViewById(R.id.tv_add_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addStep();
            }
        });
        findViewById(R.id.tv_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUse();
            }
        });
    }

    @Override
    protected void initData() {
        // Starts the form with one step row. No code here removes rows, so onUse sees at least one
        // step.
        addStep();
    }

    private void addStep() {
        // The row is inflated with attachToRoot false and added afterwards, so it still gets the
        // list's layout params. Each row carries its own mode spinner and minutes field, which
        // onUse finds by id.
        View step = LayoutInflater.from(this).inflate(R.layout.item_diy_step, llSteps, false);
        List<Integer> modes = new ArrayList<>();
        for (int i = 1; i <= MODES; i++) {
            modes.add(i);
        }
        ((Spinner) step.findViewById(R.id.sp_mode)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, modes));
        llSteps.addView(step);
    }

    private void onUse() {
        String name = etName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.show(getResources().getString(R.string.diy_name_empty));
            return;
        }
        List<DIYProgramBean.Info> infos = new ArrayList<>();
        // Steps are read in row order, and that order becomes the step numbers 1..N of the upload.
        // A single row with empty or non-positive minutes stops the whole use with a toast, and
        // nothing is sent.
        for (int i = 0; i < llSteps.getChildCount(); i++) {
            View step = llSteps.getChildAt(i);
            String min = ((EditText) step.findViewById(R.id.et_min)).getText().toString();
            if (TextUtils.isEmpty(min) || Integer.parseInt(min) <= 0) {
                ToastUtils.show(getResources().getString(R.string.diy_min_empty));
                return;
            }
            DIYProgramBean.Info info = new DIYProgramBean.Info();
            // The spinner items are Integers, so the cast gives the mode directly. For example,
            // the third item gives mode 3.
            info.setMode((Integer) ((Spinner) step.findViewById(R.id.sp_mode)).getSelectedItem());
            info.setMin(Integer.parseInt(min));
            infos.add(info);
        }
        DIYProgramBean bean = new DIYProgramBean();
        bean.setName(name);
        // Spinner position 0 becomes buwei "1", which names the first position.
        bean.setBuwei(String.valueOf(spPosition.getSelectedItemPosition() + 1));
        bean.setInfos(infos);
        use(mContext, bean);
    }

    /** Selects the program for the massager and opens the massager screen. */
    static void use(Context context, DIYProgramBean bean) {
        // The event is posted sticky so it still reaches a subscriber that registers after
        // MassagerActivity starts. The selected flag is set before the activity opens.
        EventBusUtil.sendStickyEvent(new EventBusEvent(EventType.TYPE_MASSAGE_PROGRAM, bean));
        MyApplication.setIsSelected(true);
        context.startActivity(new Intent(context, MassagerActivity.class));
    }
}
