/*
 * Shows programs for the position number read from the POSITION extra and loads them from the
 * server one page at a time into a HotAdapter. initData asks for the first page. Later pages load
 * when a scroll stops with the footer in view. A pull to refresh empties the list and starts again
 * at page 1. All three paths share pageNo, and together with the page check in loadData it decides
 * which answers are kept.
 */
package com.fendarel.massage.massager.hotprogram;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fendarel.massage.R;
import com.fendarel.massage.massager.base.MsgBaseActivity;
import com.fendarel.massage.massager.model.DIYProgramBean;
import com.fendarel.massage.util.MyLogUtil;

import fenrolix.com.taxilibrary.bean.ResponseCommonParamsBean;
import fenrolix.com.taxilibrary.network.biz.NetworkCallback;
import fenrolix.com.taxilibrary.network.http.HttpService;
import fenrolix.com.taxilibrary.utils.basic.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class HotProgramActivity extends MsgBaseActivity {


    /**
     * The last visible adapter position. It is updated on every scroll and read once the scroll
     * stops.
     */
    private int lastVisibleItem;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView recyclerView;
    private HotAdapter adapter;
    private ArrayList<DIYProgramBean> diyBeans = new ArrayList<>();//数据
    /**
     * It stays 0 when the POSITION extra is missing or empty; a value that is not a whole number
     * makes parseInt throw.
     */
    private int pos;
    private int pageNo = 1;//页码，没条20条数据
    private SwipeRefreshLayout refreshLayout;


    @Override
    public int getLayoutId() {
        return R.layout.activity_hot_program;
    }

    @Override
    protected String setTitle() {
        return getResources().getString(R.string.title_top);
    }

    @Override
    protected void onRightClick() {

    }

    @Override
    protected String setRightTitle() {
        return null;
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            String position = intent.getStringExtra("POSITION");
            if (!TextUtils.isEmpty(position)) {
                pos = Integer.parseInt(position);
            }
        }
        // The callbacks use refreshLayout and adapter, so initView must have set both before any
        // answer arrives.
        loadData();
    }

    /***
     * 从网络加载数据
     */
    private void loadData() {
        // Only an answered page advances pageNo, so a failed page is asked for again. An answer
        // for another page than the one now due (an overlapping or pre-refresh request) is dropped.
        final int page = pageNo;
        HttpService.getInstance().getProgramByPos(pos, page, new NetworkCallback() {
            @Override
            public void onResponse(Object data, ResponseCommonParamsBean body) {
                if (page != pageNo) return;
                pageNo++;
                MyLogUtil.e(data.toString());
                refreshLayout.setRefreshing(false);
                List<DIYProgramBean> list = new Gson().fromJson(data.toString(), new TypeToken<List<DIYProgramBean>>() {
                }.getType());
                // A page with fewer than 20 items is the last. With 45 programs the pages hold 20,
                // 20 and 5, and the third sets the flag; with exactly 40, a third request returns
                // 0 and sets it then. The flag is set before updateData so that its redraw shows
                // the no-more footer.
                if (list.size() < 20) {
                    //没有数据了
                    adapter.setNoMoreData(true);
                }
                adapter.updateData(list);
            }

            @Override
            public void onErrorResponse(ResponseCommonParamsBean body) {
                refreshLayout.setRefreshing(false);
                ToastUtils.show(body.getErrorStr());
            }

            @Override
            public void onErrorNetwork(String error) {
                refreshLayout.setRefreshing(false);
                dismissProgressDialog();
                ToastUtils.show(getResources().getString(R.string.text_err_net));
            }
        });
    }

    @Override
    protected void initView() {
        refreshLayout = findViewById(R.id.refresh_layout);
        // The spinner scales in and comes to rest 400 pixels from the top of the layout.
        refreshLayout.setProgressViewEndTarget(true, 400);
        // The spinner stays on until an answer or a failure arrives.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //重新刷新数据
                pageNo = 1;
                // clearData redraws an empty list, which also removes the footer. The flag is
                // cleared so that later pages can load again.
                adapter.clearData();
                adapter.setNoMoreData(false);
                loadData();
            }
        });
        recyclerView = findViewById(R.id.recyclerview);
        mLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter copies diyBeans, and nothing reads diyBeans again, so data reaches the
        // screen only through updateData.
        adapter = new HotAdapter(mContext, diyBeans);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //当前为停止滑动
                    MyLogUtil.e("最后一个可见      " + lastVisibleItem + "           " + adapter.getItemCount());
                    // This is true only when the footer is the last visible item: with 20 rows and
                    // a footer the count is 21, and footer position 20 plus 1 equals 21. Repeated
                    // stops on the footer can send overlapping requests for the same page, and
                    // loadData keeps only the first answer.
                    if ((lastVisibleItem + 1) == adapter.getItemCount()) {
                        //是最后一项，加载更多
                        if (!adapter.isNoMoreData()) {
                            loadData();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //dx水平滚动距离，dy垂直方向滚动距离,手指上滑，dy是大于0的
                lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
            }
        });

    }

}
