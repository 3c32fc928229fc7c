/*
 * Shows one of three panels under a tab bar and hides the other two, and sends each tap on a shop,
 * find or mine row to a third-party app, the nearby search or a popup. The chosen gender is
 * written to preferences and then read back through showGender, so the label shows what was
 * stored. A photo is picked through a popup, then a camera permission check, then
 * startActivityForResult. onActivityResult puts the returned picture in the photo view, and
 * onRequestPermissionsResult starts the camera again once permission is granted.
 */
package com.fendarel.massage.home;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fendarel.massage.R;
import com.fendarel.massage.discovery.nearby.NearbyActivity;
import com.fendarel.massage.util.JumpThirdAppUtil;
import com.fendarel.massage.view.SelectPhotoPopup;
import com.fendarel.massage.view.SelectSexPopup;
import com.google.android.material.tabs.TabLayout;

import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;
import fenrolix.com.taxilibrary.utils.common.PreferencesConstans;

/**
 * The shop, find and mine tabs; the "Index" extra picks the tab shown first (0 shop, 1 find,
 * 2 mine). Shop opens the products in JD or Taobao, find opens the nearby hospitals (NearbyFlag 1)
 * or stores (NearbyFlag 2), mine keeps the gender (1 male, 2 female) and shows a picked photo.
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request codes used by the permission request and by the activity results. The camera code
     * serves both, so a grant and a camera result are told apart by the callback they arrive in,
     * not by the number.
     */
    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_ALBUM = 2;

    /**
     * The three panels in tab order. showPanel indexes this array by tab position, so its order
     * must match the order in which the titles are added below.
     */
    private View[] mPanels;
    private TextView mTvGender;
    private ImageView mIvPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mPanels = new View[]{findViewById(R.id.ll_home_shop), findViewById(R.id.ll_home_find),
                findViewById(R.id.ll_home_mine)};
        TabLayout tabLayout = findViewById(R.id.tab_home);
        int[] titles = {R.string.home_shop, R.string.home_find, R.string.home_mine};
        for (int title : titles) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
        // There is no range check here: with an index outside 0..2, showPanel matches no i and
        // hides all three panels.
        int index = getIntent().getIntExtra("Index", 0);
        // The panel is shown directly because the listener is added only after this selection and
        // so does not fire for the first tab. For example, Index 2 selects mine and shows panel 2.
        tabLayout.selectTab(tabLayout.getTabAt(index));
        showPanel(index);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPanel(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Each id here is handled by a branch in onClick. A view added to this list without a
        // matching branch does nothing when tapped.
        int[] clickable = {R.id.tv_jd_blood_pressure, R.id.tv_taobao_blood_pressure, R.id.tv_jd_blood_glucose,
                R.id.tv_taobao_blood_glucose, R.id.tv_taobao_thermometer, R.id.tv_nearby_hospital,
                R.id.tv_nearby_store, R.id.ll_gender, R.id.ll_photo};
        for (int id : clickable) {
            findViewById(id).setOnClickListener(this);
        }
        mTvGender = findViewById(R.id.tv_gender);
        mIvPhoto = findViewById(R.id.iv_photo);
        // Shows the gender stored before this screen opened, or the unset text when none has been
        // saved (the default 0).
        showGender();
    }

    /**
     * Makes exactly the panel at index visible and the rest GONE. For index 1, panels 0 and 2 are
     * hidden.
     */
    private void showPanel(int index) {
        for (int i = 0; i < mPanels.length; i++) {
            mPanels[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_jd_blood_pressure) {
            JumpThirdAppUtil.startJd(this, JumpThirdAppUtil.JD_COMMODITYID_BLOOD_PRESSURE);
        } else if (id == R.id.tv_jd_blood_glucose) {
            JumpThirdAppUtil.startJd(this, JumpThirdAppUtil.JD_COMMODITYID_BLOOD_GLUCOSE);
        } else if (id == R.id.tv_taobao_blood_pressure) {
            JumpThirdAppUtil.startTaobao(this, JumpThirdAppUtil.TAOBAO_COMMODITY_BLOOD_PRESSURE);
        } else if (id == R.id.tv_taobao_blood_glucose) {
            JumpThirdAppUtil.startTaobao(this, JumpThirdAppUtil.TAOBAO_COMMODITY_BLOOD_GLUCOSE);
        } else if (id == R.id.tv_taobao_thermometer) {
            JumpThirdAppUtil.startTaobao(this, JumpThirdAppUtil.TAOBAO_COMMODITY_TEMP);
        } else if (id == R.id.tv_nearby_hospital || id == R.id.tv_nearby_store) {
            Intent intent = new Intent(this, NearbyActivity.class);
            // Hospital gives flag 1 and store gives flag 2, the values NearbyEnum.valueOf maps.
            // Any other flag falls back to hospitals there.
            intent.putExtra("NearbyFlag", id == R.id.tv_nearby_hospital ? 1 : 2);
            startActivity(intent);
        } else if (id == R.id.ll_gender) {
            selectSex();
        } else if (id == R.id.ll_photo) {
            selectPhoto();
        }
    }

    private void selectSex() {
        SelectSexPopup popup = new SelectSexPopup(this);
        popup.setOnItemClickListener(new SelectSexPopup.OnItemClickListener() {
            @Override
            public void onCancelClick() {
            }

            @Override
            public void onMaleClick() {
                saveGender(1);
            }

            @Override
            public void onFemaleClick() {
                saveGender(2);
            }
        });
        // Anchored to the decor view with bottom gravity, the popup appears at the bottom of the
        // whole window.
        popup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Stores 1 or 2 under the SEX key, then rereads it, so the label comes from the stored value
     * rather than from the tap.
     */
    private void saveGender(int sex) {
        PreferencesUtils.putInt(PreferencesConstans.UserPreferencea.SEX, sex);
        showGender();
    }

    private void showGender() {
        int sex = PreferencesUtils.getInt(PreferencesConstans.UserPreferencea.SEX, 0);
        // 1 shows male and 2 shows female. 0 or any other stored value shows the unset text.
        mTvGender.setText(sex == 1 ? R.string.home_male : sex == 2 ? R.string.home_female : R.string.home_gender_unset);
    }

    private void selectPhoto() {
        SelectPhotoPopup popup = new SelectPhotoPopup(this);
        popup.setOnItemClickListener(new SelectPhotoPopup.OnItemClickListener() {
            @Override
            public void onCancelClick() {
            }

            @Override
            public void onCameraClick() {
                takePhoto();
            }

            @Override
            public void onLocalClick() {
                // The album pick does not go through the camera permission check. Its result comes
                // back with REQUEST_ALBUM.
                open(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_ALBUM);
            }
        });
        popup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * The camera intent needs the camera permission this app declares, so it is asked first.
     */
    private void takePhoto() {
        // If permission is not yet granted, the answer arrives in onRequestPermissionsResult,
        // which calls this method again. Returning here keeps the camera from opening before then.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        open(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    /**
     * A device with no app for the intent only logs the ActivityNotFoundException and shows the
     * user nothing, instead of crashing.
     */
    private void open(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted camera request tries again. A denial leaves the photo unchanged.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        }
    }

    /**
     * The camera returns a small picture in the "data" extra; the album returns the picture's uri.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result with no intent, leaves the current photo as it is.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_CAMERA && data.getExtras() != null) {
            // The picture is only set on the view; nothing here stores it.
            mIvPhoto.setImageBitmap((Bitmap) data.getExtras().get("data"));
        } else if (requestCode == REQUEST_ALBUM && data.getData() != null) {
            mIvPhoto.setImageURI(data.getData());
        }
    }
}
