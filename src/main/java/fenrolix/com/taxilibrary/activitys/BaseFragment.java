package fenrolix.com.taxilibrary.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Fragment base (android.app.Fragment): inflates getContentViewId into mRootView, binds its
 * butterknife @OnClick methods, sets the title bar and calls initView. Offers a progress dialog
 * and a tip dialog.
 */
public abstract class BaseFragment extends Fragment {
    protected final String TAG = getClass().getSimpleName();
    /** The activity this fragment is attached to. */
    protected Activity mContext;
    protected View mRootView;
    private Unbinder unbinder;
    private ProgressDialog progressDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(getContentViewId(), container, false);
        unbinder = ButterKnife.bind(this, mRootView);
        TitleBar.setTitle(mRootView, getTitleStringId());
        TitleBar.applyTheme(getActivity(), lightTheme());
        initView(mRootView);
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        dismissProgressDialog();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        super.onDestroyView();
    }

    /** Shows a modal progress dialog with the message, replacing the text of one already shown. */
    public void showProgressDialog(String msg) {
        if (mContext == null || mContext.isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(msg);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** Same as dismissProgressDialog. */
    public void dismissProgress() {
        dismissProgressDialog();
    }

    /** A message with an OK button. */
    public void showTipDialog(String msg) {
        if (mContext == null || mContext.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(mContext).setMessage(msg)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    protected abstract int getContentViewId();

    protected abstract void initView(View rootView);

    /** String resource of the title, 0 for none. */
    protected abstract int getTitleStringId();

    /** Whether the title bar is light (dark status bar icons). */
    protected abstract boolean lightTheme();
}
